/*
 * Zero-argument function whose invoke forwards straight to the controller's cancelTransfer.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class CancelTransferAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.cancelTransfer()
}
