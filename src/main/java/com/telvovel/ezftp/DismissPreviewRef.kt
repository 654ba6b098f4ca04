package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

/**
 * The cast in invoke cannot fail, since the constructor accepts only an EzFtpController.
 */
internal class DismissPreviewRef(
    private val receiver: EzFtpController,
) : Function0<kotlin.Unit> {
    override fun invoke() {
        (this.receiver as EzFtpController).dismissPreview()
    }
}
