package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

/**
 * The Protocol value is forwarded as given to setProtocol.
 */
internal class SetProtocolRef(
    private val receiver: EzFtpController,
) : Function1<com.telvovel.ezftp.core.Protocol, kotlin.Unit> {
    override fun invoke(protocol: com.telvovel.ezftp.core.Protocol) {
        (this.receiver as EzFtpController).setProtocol(protocol)
    }
}
