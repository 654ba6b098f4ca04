package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import com.telvovel.ezftp.core.Protocol

/**
 * The Protocol value is forwarded as given to setProtocol.
 */
internal class SetProtocolRef(
    private val receiver: EzFtpController,
) : Function1<Protocol, Unit> {
    override fun invoke(protocol: Protocol) {
        receiver.setProtocol(protocol)
    }
}
