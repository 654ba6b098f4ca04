/*
 * Wraps an EzFtpController as a (RemoteEntry) -> Unit function that hands each entry unchanged to
 * longPressRemote.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import com.telvovel.ezftp.core.RemoteEntry

internal class LongPressRemoteAction(private val receiver: EzFtpController) : (RemoteEntry) -> Unit {
    override fun invoke(entry: RemoteEntry) = receiver.longPressRemote(entry)
}
