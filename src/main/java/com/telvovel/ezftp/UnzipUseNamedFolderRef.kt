package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

/**
 * Holds the controller as receiver, and invoke calls unzipUseNamedFolder on it.
 */
internal class UnzipUseNamedFolderRef(
    private val receiver: EzFtpController,
) : Function0<Unit> {
    override fun invoke() {
        receiver.unzipUseNamedFolder()
    }
}
