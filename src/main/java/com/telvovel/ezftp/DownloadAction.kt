/*
 * Zero-argument function whose invoke simply calls download on the controller.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class DownloadAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.download()
}
