/*
 * Wraps a controller as a String-taking Function1 that passes each name to editProfile.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class EditProfileRef(
    private val receiver: EzFtpController,
) : Function1<String, Unit> {
    override fun invoke(name: String) {
        receiver.editProfile(name)
    }
}
