/*
 * Wraps a controller as a Function0; every invocation calls useOpenPhoneFolderAsStart on it.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class UseOpenPhoneFolderAsStartRef(
    private val receiver: EzFtpController,
) : Function0<Unit> {
    override fun invoke() {
        receiver.useOpenPhoneFolderAsStart()
    }
}
