/*
 * Zero-argument function that delegates every call to the controller's clearRemoteSelection
 * method.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class ClearRemoteSelectionAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.clearRemoteSelection()
}
