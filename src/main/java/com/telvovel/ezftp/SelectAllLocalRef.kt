package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 matches Function0, and invoke forwards to selectAllLocal on the bound controller.
 */
internal class SelectAllLocalRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(0, controller, EzFtpController::class.java, "selectAllLocal", "selectAllLocal()V", 0),
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        (this.receiver as EzFtpController).selectAllLocal()
    }
}
