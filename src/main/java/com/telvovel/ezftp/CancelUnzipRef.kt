package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver is fixed at construction, so every call goes to that same controller instance.
 */
internal class CancelUnzipRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(0, controller, EzFtpController::class.java, "cancelUnzip", "cancelUnzip()V", 0),
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        (this.receiver as EzFtpController).cancelUnzip()
    }
}
