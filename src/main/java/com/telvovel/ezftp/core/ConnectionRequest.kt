/*
 * Holds connection settings and a private password array that callers get only as copies.
 */
package com.telvovel.ezftp.core

import java.io.Closeable

class ConnectionRequest(
    val protocol: Protocol,
    val host: String,
    val port: Int,
    val username: String,
    password: CharArray,
    val remoteStartDirectory: String,
    val insecureFtpOptIn: Boolean
) : Closeable {
    /**
     * A copy, so the caller can wipe its own array.
     */
    private val secret: CharArray = password.copyOf()

    fun passwordCopy(): CharArray = secret.copyOf()

    override fun close() {
        // After close, passwordCopy returns only NUL characters.
        secret.fill('\u0000')
    }

    override fun toString(): String =
        "ConnectionRequest(protocol=$protocol, host=$host, port=$port, username=$username, " +
            "remoteStartDirectory=$remoteStartDirectory, insecureFtpOptIn=$insecureFtpOptIn)"
}
