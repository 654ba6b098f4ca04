/*
 * Two-string function that passes id and label, in that order, to the controller's unzipEnter.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class UnzipEnterAction(private val receiver: EzFtpController) : (String, String) -> Unit {
    override fun invoke(id: String, label: String) = receiver.unzipEnter(id, label)
}
