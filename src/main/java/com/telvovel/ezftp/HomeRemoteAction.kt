/*
 * Zero-argument function whose invoke simply calls homeRemote on the controller.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class HomeRemoteAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.homeRemote()
}
