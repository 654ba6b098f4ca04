package com.telvovel.ezftp.core

import java.time.Duration

import org.apache.commons.net.ftp.FTPClient

/** FTP connection tuning, including keep-alive probes on the control connection. */
object FtpKeepAlive {
    /** How often the control connection is kept alive during long transfers. */
    val interval: Duration = Duration.ofSeconds(30)

    /**
     * Applies the session-wide FTP tuning to [client]:
     *  - passive mode with `EPSV` and the passive NAT workaround
     *  - control keep-alive every [interval], waiting up to 10 s for each reply
     */
    fun apply(client: FTPClient) {
        client.enterLocalPassiveMode()
        client.setUseEPSVwithIPv4(true)
        // Replaces a private address in a PASV reply with the control connection's host.
        client.setPassiveNatWorkaround(true)
        // During transfers, NOOPs on the idle control connection stop firewalls or NAT from
        // dropping it.
        client.setControlKeepAliveTimeout(interval)
        client.setControlKeepAliveReplyTimeout(Duration.ofSeconds(10))
    }
}
