/*
 * Host, port, key type and fingerprint put to the user for trust.
 */
package com.telvovel.ezftp.core

data class HostKeyChallenge(
    val host: String,
    val port: Int,
    val keyType: String,
    val fingerprint: String,
)
