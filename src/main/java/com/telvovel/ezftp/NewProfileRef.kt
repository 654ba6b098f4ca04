package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

/**
 * Each call opens an empty editor through newProfile on the bound controller.
 */
internal class NewProfileRef(
    private val receiver: EzFtpController,
) : Function0<Unit> {
    override fun invoke() {
        receiver.newProfile()
    }
}
