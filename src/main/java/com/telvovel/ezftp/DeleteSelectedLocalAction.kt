/*
 * Zero-argument function whose invoke simply calls deleteSelectedLocal on the controller.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class DeleteSelectedLocalAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.deleteSelectedLocal()
}
