package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Uses the same ListedFile descriptor as ActivateLocalRef and differs only in the target name, so
 * keep the two in step.
 */
internal class LongPressLocalRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(1, controller, EzFtpController::class.java, "longPressLocal", "longPressLocal(Lcom/telvovel/ezftp/core/ListedFile;)V", 0),
    kotlin.jvm.functions.Function1<com.telvovel.ezftp.core.ListedFile, kotlin.Unit> {
    override fun invoke(file: com.telvovel.ezftp.core.ListedFile) {
        (this.receiver as EzFtpController).longPressLocal(file)
    }
}
