/*
 * A pluggable way to open a RemoteSession, declared to throw JSchException.
 */
package com.telvovel.ezftp.core

import com.jcraft.jsch.JSchException

fun interface SessionOpener {
    @Throws(JSchException::class)
    fun open(request: ConnectionRequest, prompt: HostKeyPrompt): RemoteSession
}
