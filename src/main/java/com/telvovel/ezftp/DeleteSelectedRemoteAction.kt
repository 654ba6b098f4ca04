/*
 * Zero-argument function whose invoke simply calls deleteSelectedRemote on the held controller.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class DeleteSelectedRemoteAction(private val receiver: EzFtpController) : () -> Unit {
    override fun invoke() = receiver.deleteSelectedRemote()
}
