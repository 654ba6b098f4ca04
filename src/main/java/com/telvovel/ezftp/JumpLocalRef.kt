package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The path string passes through unchanged, and this class does not check or normalise it.
 */
internal class JumpLocalRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(1, controller, EzFtpController::class.java, "jumpLocal", "jumpLocal(Ljava/lang/String;)V", 0),
    kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(path: kotlin.String) {
        (this.receiver as EzFtpController).jumpLocal(path)
    }
}
