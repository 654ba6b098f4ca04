/*
 * Zero-argument function whose invoke simply calls upRemote on the controller.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class UpRemoteAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.upRemote()
}
