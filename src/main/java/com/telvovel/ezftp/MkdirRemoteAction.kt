/*
 * String-taking function that passes its name argument unchanged to the controller's mkdirRemote.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class MkdirRemoteAction(private val receiver: EzFtpController) : (String) -> Unit {
    override fun invoke(name: String) = receiver.mkdirRemote(name)
}
