/*
 * Zero-argument function that delegates every call to the controller's confirmImportOverwrite
 * method.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class ConfirmImportOverwriteAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.confirmImportOverwrite()
}
