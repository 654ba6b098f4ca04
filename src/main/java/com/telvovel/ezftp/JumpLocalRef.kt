package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

/**
 * The path string passes through unchanged, and this class does not check or normalise it.
 */
internal class JumpLocalRef(
    private val receiver: EzFtpController,
) : Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(path: kotlin.String) {
        (this.receiver as EzFtpController).jumpLocal(path)
    }
}
