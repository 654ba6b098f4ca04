package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

/**
 * Each call runs dismissPreview on the bound controller.
 */
internal class DismissPreviewRef(
    private val receiver: EzFtpController,
) : Function0<Unit> {
    override fun invoke() {
        receiver.dismissPreview()
    }
}
