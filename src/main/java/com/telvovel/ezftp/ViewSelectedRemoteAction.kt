/*
 * Zero-argument function whose invoke simply calls viewSelectedRemote on the controller.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class ViewSelectedRemoteAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.viewSelectedRemote()
}
