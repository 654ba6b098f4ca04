/*
 * Zero-argument function that delegates every call to the controller's declineImportOverwrite
 * method.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class DeclineImportOverwriteAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.declineImportOverwrite()
}
