package com.telvovel.ezftp.core

/**
 * Resolves the "well-known" folder names a user types into the shared
 * storage layout.
 *
 * The conventional public-folder names map one-to-one to first-level
 * directories under the storage root: `Download` -> `<root>/Download`,
 * `DCIM` -> `<root>/DCIM`, and so on. The root itself answers to
 * `Internal storage`/`/Internal storage`, `sdcard` and `~`. Everything here is
 * pure string work.
 */
object StorageAliases {

    private val rootKeys = setOf(
        "internal storage",
        "/internal storage",
        "sdcard",
        "/sdcard",
        "~",
        "/~",
    )

    /**
     * Well-known first-level public folder names -> canonical directory name.
     * Looked up with lowercase keys.
     */
    private val publicFolders = mapOf(
        "download" to "Download",
        "downloads" to "Download",
        "document" to "Documents",
        "documents" to "Documents",
        "dcim" to "DCIM",
        "picture" to "Pictures",
        "pictures" to "Pictures",
        "photo" to "Pictures",
        "photos" to "Pictures",
        "movie" to "Movies",
        "movies" to "Movies",
        "video" to "Movies",
        "videos" to "Movies",
        "music" to "Music",
    )

    /**
     * Normalize the `Internal storage/`, `sdcard/` and `~/` prefixes (and the
     * bare root aliases) into canonical `<storageRoot>/...` paths. Returns null
     * for anything else, or when any segment after the prefix is blank, `.`
     * or `..`.
     */
    fun toStoragePath(typed: String, storageRoot: String): String? {
        val root = storageRoot.trim().replace('\\', '/').trimEnd('/')
        if (root.isEmpty()) return null
        val raw = typed.trim().replace('\\', '/')
        if (raw.isEmpty()) return null

        // The canonical Internal storage/<name> form, if this is the root alias
        // or a root-anchored path. Everything else resolves to null.
        val lower = raw.lowercase()
        return when {
            lower.trimEnd('/') in rootKeys -> root
            else ->
                listOf("/internal storage/", "internal storage/", "/sdcard/", "sdcard/", "~/", "/~/")
                    .firstOrNull { lower.startsWith(it) }
                    ?.let {
                        val rel = raw.substring(it.length).trim('/')
                        if (rel.isEmpty()) {
                            root
                        } else {
                            if (rel.split('/').any { p -> p.isBlank() || p == "." || p == ".." }) return null
                            "$root/${canonicalizeSegments(rel)}"
                        }
                    }
        }
    }

    /**
     * Resolve a storage-prefixed path or a well-known public folder name for
     * navigation, paired with its display label.
     */
    fun knownPath(typed: String, storageRoot: String): Pair<String, String>? {
        val root = storageRoot.trim().replace('\\', '/').trimEnd('/')
        if (root.isEmpty()) return null
        val raw = typed.trim().replace('\\', '/')
        if (raw.isEmpty()) return null
        toStoragePath(raw, root)?.let { return it to labelFor(it, root) }
        // Well-known public folders resolve to <root>/<Canonical>. Unknown
        // names resolve to null.
        val lower = raw.lowercase()
        val trimmed = lower.trim('/')
        val canonical = publicFolderName(trimmed) ?: return null
        val path = if (canonical.isEmpty()) root else "$root/$canonical"
        return path to labelFor(path, root)
    }

    /** Shortcut target paths with stable labels. */
    fun shortcutFolders(storageRoot: String): List<Pair<String, String>> {
        val root = storageRoot.trim().replace('\\', '/').trimEnd('/')
        if (root.isEmpty()) return emptyList()
        return listOf(
            "$root/Download" to "Download",
            "$root/Documents" to "Documents",
            "$root/DCIM" to "DCIM",
            root to "Internal storage",
        )
    }

    /** Human label for the browser breadcrumb and folder-shortcut cards. */
    fun labelFor(path: String, storageRoot: String): String {
        val root = storageRoot.trim().replace('\\', '/').trimEnd('/')
        val p = path.trim().replace('\\', '/').trimEnd('/')
        if (p == root || p.isEmpty()) return "Internal storage"
        val tail = p.substringAfterLast('/').lowercase()
        return publicFolderName(tail) ?: p.substringAfterLast('/').ifBlank { p }
    }

    /**
     * True when [path] sits under the shared-storage root.
     * When the root is empty the boundary cannot be judged, so no path is
     * treated as inside.
     */
    fun isSharedStorage(path: String, storageRoot: String): Boolean {
        val p = path.trim().replace('\\', '/').trimEnd('/')
        val root = storageRoot.trim().replace('\\', '/').trimEnd('/')
        if (root.isEmpty()) return false
        return p == root || p.startsWith("$root/")
    }

    private fun publicFolderName(segment: String): String? = publicFolders[segment]

    /** Normalize the first segment of a storage-relative path to its canonical folder name. */
    private fun canonicalizeSegments(relative: String): String =
        relative.split('/').mapIndexed { index, seg ->
            if (index != 0) return@mapIndexed seg
            publicFolderName(seg.lowercase()) ?: seg
        }.joinToString("/")

    /**
     * Pure client-side rejection of app-private Android storage paths.
     * Classifies by path shape only.
     */
    fun isBlocked(path: String): Boolean {
        val segs = path.replace('\\', '/').split('/').filter { it.isNotEmpty() }
        for (i in 0 until segs.lastIndex) {
            if (segs[i].equals("Android", ignoreCase = true)) {
                val next = segs[i + 1]
                if (next.equals("data", ignoreCase = true) ||
                    next.equals("", ignoreCase = true)
                ) {
                    return true
                }
            }
        }
        return false
    }
}
