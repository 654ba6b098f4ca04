/*
 * String-taking function that forwards the new name unchanged to the controller's
 * renameSelectedRemote method.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class RenameSelectedRemoteAction(private val receiver: EzFtpController) : (String) -> Unit {
    override fun invoke(newName: String) = receiver.renameSelectedRemote(newName)
}
