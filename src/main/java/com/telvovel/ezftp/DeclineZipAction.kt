/*
 * Zero-argument function that delegates every call to the controller's declineZip.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class DeclineZipAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.declineZip()
}
