package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Each invoke calls disconnect on the bound controller, and nothing is cached between calls.
 */
internal class DisconnectRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(0, controller, EzFtpController::class.java, "disconnect", "disconnect()V", 0),
    Function0<kotlin.Unit> {
    override fun invoke() {
        (this.receiver as EzFtpController).disconnect()
    }
}
