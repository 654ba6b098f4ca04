package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and the descriptor must agree with the single String parameter of unzipJump.
 */
internal class UnzipJumpRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(1, controller, EzFtpController::class.java, "unzipJump", "unzipJump(Ljava/lang/String;)V", 0),
    kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(destination: kotlin.String) {
        (this.receiver as EzFtpController).unzipJump(destination)
    }
}
