package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 must match Function0, and the descriptor must name the real unzipUp method.
 */
internal class UnzipUpRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(0, controller, EzFtpController::class.java, "unzipUp", "unzipUp()V", 0),
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        (this.receiver as EzFtpController).unzipUp()
    }
}
