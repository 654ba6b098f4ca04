/*
 * Zero-argument function whose invoke simply calls selectAllRemote on the controller.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class SelectAllRemoteAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.selectAllRemote()
}
