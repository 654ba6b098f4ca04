package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

/**
 * The single String is passed to unzipJump unchanged.
 */
internal class UnzipJumpRef(
    private val receiver: EzFtpController,
) : Function1<String, Unit> {
    override fun invoke(destination: String) {
        receiver.unzipJump(destination)
    }
}
