/*
 * Zero-argument function whose invoke simply calls refreshRemote on the controller.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class RefreshRemoteAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.refreshRemote()
}
