/*
 * Wraps a controller as a String-taking Function1 that passes each path to jumpLocal.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

internal class JumpLocalRef(
    private val receiver: EzFtpController,
) : Function1<String, Unit> {
    override fun invoke(path: String) {
        receiver.jumpLocal(path)
    }
}
