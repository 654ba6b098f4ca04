package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The cast in invoke cannot fail, since the constructor accepts only an EzFtpController.
 */
internal class DismissPreviewRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(0, controller, EzFtpController::class.java, "dismissPreview", "dismissPreview()V", 0),
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        (this.receiver as EzFtpController).dismissPreview()
    }
}
