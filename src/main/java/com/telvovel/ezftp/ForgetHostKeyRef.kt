package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to one controller, so invoking it calls forgetHostKey on that controller with no
 * arguments.
 */
internal class ForgetHostKeyRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(0, controller, EzFtpController::class.java, "forgetHostKey", "forgetHostKey()V", 0),
    Function0<kotlin.Unit> {
    override fun invoke() {
        (this.receiver as EzFtpController).forgetHostKey()
    }
}
