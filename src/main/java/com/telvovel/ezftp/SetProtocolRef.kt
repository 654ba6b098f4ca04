package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The Protocol value is forwarded as given, and the descriptor must use the full package path of
 * Protocol in slash form.
 */
internal class SetProtocolRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(1, controller, EzFtpController::class.java, "setProtocol", "setProtocol(Lcom/telvovel/ezftp/core/Protocol;)V", 0),
    kotlin.jvm.functions.Function1<com.telvovel.ezftp.core.Protocol, kotlin.Unit> {
    override fun invoke(protocol: com.telvovel.ezftp.core.Protocol) {
        (this.receiver as EzFtpController).setProtocol(protocol)
    }
}
