package com.telvovel.ezftp.ui

import com.telvovel.ezftp.core.ListedFile

/** Enters one folder row by passing its id and name to [onEnter]. */
internal class EnterFolderAction(
    private val onEnter: (String, String) -> Unit,
    private val folder: ListedFile,
) : () -> Unit {
    /**
     * Passes the id first and the name second, both as strings.
     */
    override fun invoke() = onEnter(folder.id, folder.name)
}
