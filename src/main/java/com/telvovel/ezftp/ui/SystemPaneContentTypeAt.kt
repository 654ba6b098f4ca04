package com.telvovel.ezftp.ui

import com.telvovel.ezftp.core.ListedFile

/** Content-type provider for [SystemPaneItem]: item index -> content type of that item. */
internal class SystemPaneContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<ListedFile>,
) : (Int) -> Any? {
    /**
     * Index must be below items.size, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
