/*
 * Zero-argument function that delegates every call to the controller's declineOverwrite.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class DeclineOverwriteAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.declineOverwrite()
}
