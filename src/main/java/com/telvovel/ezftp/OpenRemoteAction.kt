/*
 * String-taking function that passes its path argument unchanged to the controller's openRemote.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class OpenRemoteAction(private val receiver: EzFtpController) : (String) -> Unit {
    override fun invoke(path: String) = receiver.openRemote(path)
}
