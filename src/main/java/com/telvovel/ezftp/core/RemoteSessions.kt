/*
 * Opens a RemoteSession for a connection request and picks the FTP, explicit FTPS or SFTP
 * implementation by protocol. Only SFTP receives the host-key guard and log, and only explicit
 * FTPS receives the socket config.
 */
package com.telvovel.ezftp.core

import com.jcraft.jsch.JSchException

object RemoteSessions {
    @Throws(JSchException::class)
    fun open(
        request: ConnectionRequest,
        hostKeys: HostKeyGuard,
        ftps: FtpsSocketConfig = FtpsSocketConfig.system(),
        timeoutMs: Int = 20_000,
        log: (String) -> Unit = {}
    ): RemoteSession {
        // The opt-in check runs before any connection is attempted.
        FtpPolicy.requireOptIn(request.protocol, request.insecureFtpOptIn)
        return when (request.protocol) {
            Protocol.FTP -> FtpRemoteSession.connect(request, null, timeoutMs)
            Protocol.FTPS_EXPLICIT -> FtpRemoteSession.connect(request, ftps, timeoutMs)
            Protocol.SFTP -> SftpRemoteSession.connect(request, hostKeys, timeoutMs, log)
        }
    }
}
