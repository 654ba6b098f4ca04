package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

/**
 * Same shape as EditProfileRef, and the String is passed to deleteProfile.
 */
internal class DeleteProfileRef(
    private val receiver: EzFtpController,
) : Function1<String, Unit> {
    override fun invoke(name: String) {
        receiver.deleteProfile(name)
    }
}
