package com.telvovel.ezftp.core

/**
 * Pure path helpers for displaying local folder locations. The JVM pane stores
 * absolute paths as its ids; these helpers normalize separators so every
 * platform derives its parent text and folder name the same way.
 */
object LocalLocations {
    fun parent(path: String): String? {
        val trimmed = path.trim().replace('\\', '/').trimEnd('/')
        if (trimmed.isEmpty() || trimmed == "/") return null
        val slash = trimmed.lastIndexOf('/')
        return if (slash <= 0) "/" else trimmed.substring(0, slash)
    }

    fun name(path: String): String {
        val trimmed = path.trim().replace('\\', '/').trimEnd('/')
        if (trimmed.isEmpty() || trimmed == "/") return "/"
        return trimmed.substringAfterLast('/')
    }
}
