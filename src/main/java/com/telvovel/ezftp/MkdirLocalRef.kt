package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The folder name passes through as given, and this class does not check for blank or duplicate
 * names.
 */
internal class MkdirLocalRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(1, controller, EzFtpController::class.java, "mkdirLocal", "mkdirLocal(Ljava/lang/String;)V", 0),
    kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(name: kotlin.String) {
        (this.receiver as EzFtpController).mkdirLocal(name)
    }
}
