package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

/**
 * Instances built from one controller all call its confirmUnzipDestination, so repeated instances
 * are interchangeable.
 */
internal class ConfirmUnzipDestinationRef(
    private val receiver: EzFtpController,
) : Function0<Unit> {
    override fun invoke() {
        receiver.confirmUnzipDestination()
    }
}
