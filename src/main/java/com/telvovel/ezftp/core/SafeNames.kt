/*
 * Decides whether a string is usable as a single file-name segment, and throws
 * UnsafeFileNameException when it is not.
 */
package com.telvovel.ezftp.core

object SafeNames {
    private const val MAX_LENGTH = 240

    fun isSafe(name: String): Boolean {
        if (name.isBlank() || name.length > MAX_LENGTH) return false
        // Leading or trailing whitespace is rejected, not trimmed.
        if (name != name.trim()) return false
        if (name == "." || name == "..") return false
        if (name.contains('/') || name.contains('\\') || name.contains('\u0000') || name.contains(':')) return false
        return name.all { !it.isISOControl() }
    }

    fun singleSegment(name: String): String {
        if (!isSafe(name)) throw UnsafeFileNameException(name)
        return name
    }
}
