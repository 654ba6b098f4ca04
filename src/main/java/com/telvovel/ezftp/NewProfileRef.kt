package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name and descriptor identify newProfile for equality and reflection on this reference.
 */
internal class NewProfileRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(0, controller, EzFtpController::class.java, "newProfile", "newProfile()V", 0),
    Function0<kotlin.Unit> {
    override fun invoke() {
        (this.receiver as EzFtpController).newProfile()
    }
}
