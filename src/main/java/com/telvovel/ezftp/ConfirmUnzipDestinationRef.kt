package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * References with the same receiver, name and descriptor compare equal, so repeated instances are
 * interchangeable.
 */
internal class ConfirmUnzipDestinationRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(
        0,
        controller,
        EzFtpController::class.java,
        "confirmUnzipDestination",
        "confirmUnzipDestination()V",
        0,
    ),
    Function0<kotlin.Unit> {
    override fun invoke() {
        (this.receiver as EzFtpController).confirmUnzipDestination()
    }
}
