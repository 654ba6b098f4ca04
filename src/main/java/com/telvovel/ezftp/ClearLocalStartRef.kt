package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * This reference takes no arguments, and the descriptor clearLocalStart()V must match the method
 * name exactly.
 */
internal class ClearLocalStartRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(0, controller, EzFtpController::class.java, "clearLocalStart", "clearLocalStart()V", 0),
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        (this.receiver as EzFtpController).clearLocalStart()
    }
}
