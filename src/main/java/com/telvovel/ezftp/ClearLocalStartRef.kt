package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

/**
 * This callback takes no arguments and calls clearLocalStart.
 */
internal class ClearLocalStartRef(
    private val receiver: EzFtpController,
) : Function0<Unit> {
    override fun invoke() {
        receiver.clearLocalStart()
    }
}
