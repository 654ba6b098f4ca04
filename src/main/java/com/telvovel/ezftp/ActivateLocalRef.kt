package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import com.telvovel.ezftp.core.ListedFile

/**
 * Passes the tapped ListedFile to activateLocal on the bound controller.
 */
internal class ActivateLocalRef(
    private val receiver: EzFtpController,
) : Function1<ListedFile, Unit> {
    override fun invoke(file: ListedFile) {
        receiver.activateLocal(file)
    }
}
