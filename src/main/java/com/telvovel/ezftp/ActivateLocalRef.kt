package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor spells out the full JVM class name of ListedFile, so renaming or moving that
 * class means updating it here.
 */
internal class ActivateLocalRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(1, controller, EzFtpController::class.java, "activateLocal", "activateLocal(Lcom/telvovel/ezftp/core/ListedFile;)V", 0),
    kotlin.jvm.functions.Function1<com.telvovel.ezftp.core.ListedFile, kotlin.Unit> {
    override fun invoke(file: com.telvovel.ezftp.core.ListedFile) {
        (this.receiver as EzFtpController).activateLocal(file)
    }
}
