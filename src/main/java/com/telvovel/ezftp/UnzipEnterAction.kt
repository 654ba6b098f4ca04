package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

/**
 * Both strings go to unzipEnter unchanged and in the same order.
 */
internal class UnzipEnterAction(private val receiver: EzFtpController) : (String, String) -> Unit {
    override fun invoke(p1: String, p2: String) = receiver.unzipEnter(p1, p2)
}
