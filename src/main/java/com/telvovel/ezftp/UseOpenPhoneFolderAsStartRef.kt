package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls useOpenPhoneFolderAsStart on the bound controller, and no folder is passed in from here.
 */
internal class UseOpenPhoneFolderAsStartRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(0, controller, EzFtpController::class.java, "useOpenPhoneFolderAsStart", "useOpenPhoneFolderAsStart()V", 0),
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        (this.receiver as EzFtpController).useOpenPhoneFolderAsStart()
    }
}
