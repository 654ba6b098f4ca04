/*
 * Zero-argument function whose invoke simply calls viewSelectedLocal on the controller.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class ViewSelectedLocalAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.viewSelectedLocal()
}
