package com.telvovel.ezftp.ui

import com.telvovel.ezftp.core.ListedFile

/**
 * The tap on one row, so [SystemPaneItem] holds one remembered action per row: a folder is
 * opened, any other entry selected (see [listedFileClick]).
 */
internal class FileOpenAction(
    private val file: ListedFile,
    private val onOpen: (ListedFile) -> Unit,
    private val onSelect: (ListedFile) -> Unit,
) : () -> Unit {
    override fun invoke() = listedFileClick(file, onOpen, onSelect)()
}
