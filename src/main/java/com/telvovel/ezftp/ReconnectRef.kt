package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

/**
 * reconnect takes no parameters and returns nothing, matching Function0<Unit>.
 */
internal class ReconnectRef(
    private val receiver: EzFtpController,
) : Function0<Unit> {
    override fun invoke() {
        receiver.reconnect()
    }
}
