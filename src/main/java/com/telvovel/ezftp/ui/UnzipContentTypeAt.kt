package com.telvovel.ezftp.ui

import com.telvovel.ezftp.core.ListedFile

/** Content-type provider for [UnzipItem]: item index -> content type of that item. */
internal class UnzipContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<ListedFile>,
) : (Int) -> Any? {
    /**
     * Passes the item at that index, not the index, to contentType.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
