package com.telvovel.ezftp.core

/**
 * Each bookmark row uses its URI as the row id, next to the fixed "imports:" and "action:" ids.
 */
object PhoneHome {

    /**
     * Build the row model from [bookmarks]. Imported files is always first.
     * Favorites follow in stored order. Action rows are fixed.
     */
    fun entries(bookmarks: List<Bookmark>): List<HomeRow> = buildList {
        add(HomeRow("imports:", "Imported files", HomeKind.IMPORTS))
        bookmarks.forEach { add(HomeRow(it.uri, it.label, HomeKind.BOOKMARK)) }
        add(HomeRow("action:choose", "Choose a folder", HomeKind.CHOOSE_FOLDER))
        add(HomeRow("action:html", "Import index.html", HomeKind.IMPORT_HTML))
        add(HomeRow("action:zip", "Import a ZIP", HomeKind.IMPORT_ZIP))
    }
}
