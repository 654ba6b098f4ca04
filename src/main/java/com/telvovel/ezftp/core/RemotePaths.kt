/*
 * Turns remote paths into absolute, slash-separated form and derives parents, names, joined paths
 * and breadcrumb trails from them. Each helper runs normalize first, so inputs may use backslashes
 * or relative segments.
 */
package com.telvovel.ezftp.core

object RemotePaths {
    fun normalize(path: String): String {
        val slash = path.trim().replace('\\', '/')
        if (slash.isBlank() || slash == "/") return "/"
        // Empty and "." segments are dropped, so "a//./b" yields the parts [a, b].
        val parts = slash.split('/').filter { it.isNotBlank() && it != "." }
        val stack = ArrayDeque<String>()
        for (part in parts) {
            if (part == "..") {
                // A ".." above the root is ignored rather than rejected, so "/../x" normalizes to
                // "/x".
                if (stack.isNotEmpty()) stack.removeLast()
            } else {
                stack.addLast(part)
            }
        }
        return if (stack.isEmpty()) "/" else "/" + stack.joinToString("/")
    }

    fun parent(path: String): String? {
        val normalized = normalize(path)
        if (normalized == "/") return null
        val index = normalized.lastIndexOf('/')
        // For "/a" the last slash is at index 0, so the parent is "/".
        return if (index <= 0) "/" else normalized.substring(0, index)
    }

    fun name(path: String): String {
        val normalized = normalize(path)
        return if (normalized == "/") "/" else normalized.substringAfterLast('/')
    }

    fun join(directory: String, name: String): String {
        // Rejecting slashes, "." and ".." keeps the result directly inside the directory.
        require(SafeNames.isSafe(name)) { "Unsupported file name" }
        val normalized = normalize(directory)
        return if (normalized == "/") "/$name" else "$normalized/$name"
    }

    fun breadcrumbs(path: String): List<Crumb> {
        val normalized = normalize(path)
        val crumbs = mutableListOf(Crumb("/", "/"))
        if (normalized == "/") return crumbs
        var current = ""
        // Paths build up cumulatively: "/a/b" gives the crumbs (/, /), (a, /a) and (b, /a/b).
        normalized.trim('/').split('/').forEach { segment ->
            current += "/$segment"
            crumbs += Crumb(segment, current)
        }
        return crumbs
    }
}
