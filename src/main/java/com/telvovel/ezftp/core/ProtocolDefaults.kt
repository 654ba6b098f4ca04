package com.telvovel.ezftp.core

/** Protocol-derived defaults. */
object ProtocolDefaults {

    /** Suggested port for a protocol. */
    fun port(protocol: Protocol): Int = when (protocol) {
        Protocol.FTP, Protocol.FTPS_EXPLICIT -> 21
        Protocol.SFTP -> 22
    }

    /** Display label. */
    fun label(protocol: Protocol): String = when (protocol) {
        Protocol.FTP -> "FTP"
        Protocol.FTPS_EXPLICIT -> "FTPS"
        Protocol.SFTP -> "SFTP"
    }

    /**
     * Port to show after a protocol switch. If [currentPortText] is blank, unparseable, or still
     * the OLD protocol's suggested port (i.e. the user never chose their own), show the NEW
     * protocol's suggested port; otherwise preserve the user's custom port.
     */
    fun portAfterProtocolChange(currentPortText: String, from: Protocol, to: Protocol): String {
        val current = currentPortText.trim().toIntOrNull()
        // Switching FTP to SFTP turns "21", blank or "abc" into "22", but a custom "2121" stays
        // "2121".
        val isAutoOrUnset = current == null || current == port(from)
        // A kept custom port is returned trimmed, not as the raw input.
        return if (isAutoOrUnset) port(to).toString() else currentPortText.trim()
    }
}
