package com.telvovel.ezftp.core

import com.jcraft.jsch.JSchException

/**
 * Splits a JSch host string into host and port.
 *
 * @param raw Either a plain `"host"` or the bracketed `"[host]:port"` form
 *        JSch uses for a non-standard port.
 * @param fallbackHost Returned as the host when [raw] is blank.
 * @param fallbackPort Returned as the port when [raw] carries no port or an
 *        unparsable one.
 * @return The unwrapped bare host and its port.
 */
internal fun parseJschHost(
    raw: String,
    fallbackHost: String,
    fallbackPort: Int,
): Pair<String, Int> {
    val trimmed = raw.trim()
    return if (trimmed.startsWith("[") && "]:" in trimmed) {
        val end = trimmed.indexOf("]:")
        val host = trimmed.substring(1, end)
        val port = trimmed.substring(end + 2).toIntOrNull() ?: fallbackPort
        host to port
    } else if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
        trimmed.substring(1, trimmed.length - 1) to fallbackPort
    } else {
        // No port in the string.
        trimmed.ifBlank { fallbackHost } to fallbackPort
    }
}

/** Walk the cause chain for the first throwable of type [T]. */
inline fun <reified T : Throwable> Throwable.findCause(): T? {
    var t: Throwable? = this
    while (t != null) {
        if (t is T) return t
        t = t.cause
    }
    return null
}

/**
 * Best-effort auth-failure detection from a [JSchException]'s message.
 * JSch exposes no structured error code, so the message is matched
 * case-insensitively on the "Auth" token.
 */
fun JSchException.isAuthFailure(): Boolean =
    message.orEmpty().contains("Auth", ignoreCase = true)
