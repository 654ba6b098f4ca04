/*
 * Builds the click action for a listed entry, which opens directories and selects everything else.
 */
package com.telvovel.ezftp.ui

import com.telvovel.ezftp.core.ListedFile

internal fun listedFileClick(
    entry: ListedFile,
    onOpen: (ListedFile) -> Unit,
    onSelect: (ListedFile) -> Unit,
): () -> Unit = { if (entry.directory) onOpen(entry) else onSelect(entry) }
