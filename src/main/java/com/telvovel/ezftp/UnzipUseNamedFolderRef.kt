package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

/**
 * Holds the controller as receiver, and invoke casts it back before calling unzipUseNamedFolder.
 */
internal class UnzipUseNamedFolderRef(
    private val receiver: EzFtpController,
) : Function0<kotlin.Unit> {
    override fun invoke() {
        (this.receiver as EzFtpController).unzipUseNamedFolder()
    }
}
