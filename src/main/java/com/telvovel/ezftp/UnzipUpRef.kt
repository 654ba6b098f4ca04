package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

/**
 * Takes no arguments, matching Function0, and calls unzipUp on the bound controller.
 */
internal class UnzipUpRef(
    private val receiver: EzFtpController,
) : Function0<Unit> {
    override fun invoke() {
        receiver.unzipUp()
    }
}
