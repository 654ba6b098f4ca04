package com.telvovel.ezftp.ui

import com.telvovel.ezftp.core.ListedFile

/**
 * Invokes the long-press handler for one row, so [SystemPaneItem] holds one
 * remembered action per row instead of allocating a lambda in its body.
 */
internal class LongPressAction(
    private val onLongPress: (ListedFile) -> Unit,
    private val entry: ListedFile,
) : () -> Unit {
    /**
     * Passes this row's own file, fixed at construction, to the shared handler.
     */
    override fun invoke() = onLongPress(entry)
}
