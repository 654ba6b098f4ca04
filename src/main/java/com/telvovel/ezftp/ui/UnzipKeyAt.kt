package com.telvovel.ezftp.ui

import com.telvovel.ezftp.core.ListedFile

/** Stable-key provider for [UnzipItem]: item index -> key of that item. */
internal class UnzipKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<ListedFile>,
) : (Int) -> Any {
    /**
     * Index must be below items.size, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
