package com.telvovel.ezftp.core

object FtpPolicy {
    /** Plain FTP is refused unless the insecure opt-in is explicitly set. */
    fun requireOptIn(protocol: Protocol, insecureFtpOptIn: Boolean) {
        // Only plain FTP is gated; other protocols ignore the opt-in flag.
        if (protocol == Protocol.FTP && !insecureFtpOptIn) throw InsecureFtpBlockedException()
    }
}
