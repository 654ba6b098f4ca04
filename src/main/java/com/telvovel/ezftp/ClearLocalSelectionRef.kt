package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Instances built from one controller compare equal by owner, name and descriptor.
 */
internal class ClearLocalSelectionRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(0, controller, EzFtpController::class.java, "clearLocalSelection", "clearLocalSelection()V", 0),
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        (this.receiver as EzFtpController).clearLocalSelection()
    }
}
