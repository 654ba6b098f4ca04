/*
 * Zero-argument function whose invoke simply calls homeLocal on the controller.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class HomeLocalAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.homeLocal()
}
