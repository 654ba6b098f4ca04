package com.telvovel.ezftp.ui

import com.telvovel.ezftp.core.ListedFile

/** Stable-key provider for [SystemPaneItem]. */
internal class SystemPaneKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<ListedFile>,
) : (Int) -> Any? {
    /** Item index -> key of the item at that index. */
    override fun invoke(index: Int): Any? = key(items[index])
}
