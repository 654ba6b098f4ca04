/*
 * Zero-argument function whose invoke simply calls upload on the controller.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class UploadAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.upload()
}
