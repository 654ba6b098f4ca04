package com.telvovel.ezftp.core

/**
 * Pairs a host and port with the fingerprint of a key.
 */
data class HostKeyBlock(val host: String, val port: Int, val fingerprint: String)
