package com.telvovel.ezftp.ui

// Three built-in themes.
enum class SkinId(val storageKey: String, val label: String) {
    /**
     * storageKey is what gets persisted; renaming one makes saved choices fall back to Classic.
     */
    Classic("classic", "Classic"),
    ModernDark("modern_dark", "Modern Dark"),
    CleanLight("clean_light", "Clean Light"),
    ;

    companion object {
        // Reads a persisted key back. An unknown key degrades to Classic, never a crash.
        fun fromStorage(raw: String?): SkinId =
            entries.firstOrNull { it.storageKey == raw } ?: Classic
    }
}
