package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

/**
 * Each call clears the local selection on the bound controller.
 */
internal class ClearLocalSelectionRef(
    private val receiver: EzFtpController,
) : Function0<Unit> {
    override fun invoke() {
        receiver.clearLocalSelection()
    }
}
