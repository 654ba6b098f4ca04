/*
 * Zero-argument function that delegates every call to the controller's confirmOverwrite.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class ConfirmOverwriteAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.confirmOverwrite()
}
