package com.telvovel.ezftp.core

/**
 * A connection blocked because the server's key changed: the host and port, the key algorithm,
 * and both fingerprints, the one trusted on this phone and the one the server offered.
 */
data class HostKeyBlock(
    val host: String,
    val port: Int,
    val algorithm: String,
    val trustedFingerprint: String,
    val seenFingerprint: String,
)
