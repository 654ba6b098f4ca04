/*
 * Wraps a controller as a Function0; every invocation calls its disconnect.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class DisconnectRef(
    private val receiver: EzFtpController,
) : Function0<Unit> {
    override fun invoke() {
        receiver.disconnect()
    }
}
