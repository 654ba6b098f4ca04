package com.telvovel.ezftp.core

/** Raised when a host presents a key that differs from the saved one. */
class HostKeyChangedException(
    val host: String,
    val port: Int,
    val offeredFingerprint: String,
    val algorithm: String,
) : RuntimeException("Host key changed")
