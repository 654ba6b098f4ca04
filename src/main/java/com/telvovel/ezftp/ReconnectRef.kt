package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor "reconnect()V" records no parameters and a void return, matching Function0<Unit>.
 */
internal class ReconnectRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(0, controller, EzFtpController::class.java, "reconnect", "reconnect()V", 0),
    Function0<kotlin.Unit> {
    override fun invoke() {
        (this.receiver as EzFtpController).reconnect()
    }
}
