package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

/**
 * Passes the tapped ListedFile to activateLocal on the bound controller.
 */
internal class ActivateLocalRef(
    private val receiver: EzFtpController,
) : Function1<com.telvovel.ezftp.core.ListedFile, kotlin.Unit> {
    override fun invoke(file: com.telvovel.ezftp.core.ListedFile) {
        (this.receiver as EzFtpController).activateLocal(file)
    }
}
