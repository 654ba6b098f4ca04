/*
 * Zero-argument function whose invoke simply calls refreshLocal on the controller.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class RefreshLocalAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.refreshLocal()
}
