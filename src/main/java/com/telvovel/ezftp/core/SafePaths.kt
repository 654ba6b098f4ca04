/*
 * Resolves a relative path beneath a local root and throws PathEscapeException for anything that
 * could land outside it. A blank relative path returns the normalized root itself.
 */
package com.telvovel.ezftp.core

import java.nio.file.Path

object SafePaths {
    fun resolveInside(root: Path, relative: String): Path {
        val normalizedRoot = root.toAbsolutePath().normalize()
        if (relative.isBlank()) return normalizedRoot

        val native = relative.replace('\\', '/')
        if (native.startsWith("/") || native.startsWith("~") || native.contains(':')) {
            throw PathEscapeException(relative)
        }
        native.split('/').forEach { part ->
            if (part.isBlank() || part == "." || part == "..") throw PathEscapeException(relative)
        }

        val resolved = normalizedRoot.resolve(native).normalize()
        // A final containment check runs after normalization.
        if (!resolved.startsWith(normalizedRoot)) throw PathEscapeException(relative)
        return resolved
    }
}
