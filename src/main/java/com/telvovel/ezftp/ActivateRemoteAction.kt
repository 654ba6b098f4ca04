/*
 * Wraps an EzFtpController as a (RemoteEntry) -> Unit function that hands each entry unchanged to
 * activateRemote.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import com.telvovel.ezftp.core.RemoteEntry

internal class ActivateRemoteAction(private val receiver: EzFtpController) : (RemoteEntry) -> Unit {
    override fun invoke(entry: RemoteEntry) = receiver.activateRemote(entry)
}
