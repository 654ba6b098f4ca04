/*
 * Wraps a controller as a String-taking Function1 that passes each name to mkdirLocal.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class MkdirLocalRef(
    private val receiver: EzFtpController,
) : Function1<String, Unit> {
    override fun invoke(name: String) {
        receiver.mkdirLocal(name)
    }
}
