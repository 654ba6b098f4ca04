/*
 * Zero-argument function that delegates every call to the controller's confirmZip.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class ConfirmZipAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.confirmZip()
}
