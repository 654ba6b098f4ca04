package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

/**
 * Takes no arguments, as the Function0 interface implemented below requires.
 */
internal class ShowProfilesRef(
    private val receiver: EzFtpController,
) : Function0<Unit> {
    override fun invoke() {
        receiver.showProfiles()
    }
}
