/*
 * String-taking function that forwards the new name unchanged to the controller's
 * renameSelectedLocal method.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class RenameSelectedLocalAction(private val receiver: EzFtpController) : (String) -> Unit {
    override fun invoke(newName: String) = receiver.renameSelectedLocal(newName)
}
