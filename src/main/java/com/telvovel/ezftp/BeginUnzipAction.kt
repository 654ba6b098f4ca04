/*
 * Zero-argument function whose invoke just calls beginUnzip on the held controller.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class BeginUnzipAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.beginUnzip()
}
