package com.telvovel.ezftp.ui

import androidx.compose.runtime.Composable
import com.telvovel.ezftp.core.Formatters
import com.telvovel.ezftp.core.ListedFile

/**
 * One entry of the pane's listing, drawn through [FileRow]. As in [SystemPaneItem], a highlighted
 * row shows as selected; a tap opens a folder and selects any other entry.
 */
@Composable
internal fun FileRowView(
    file: ListedFile,
    selected: Boolean,
    highlighted: Boolean,
    wide: Boolean,
    onSelect: () -> Unit,
    onLongSelect: () -> Unit,
    onOpen: () -> Unit,
) {
    FileRow(
        name = file.name,
        size = if (file.directory) "" else Formatters.size(file.size),
        date = Formatters.shortModified(file.modifiedMillis),
        selected = selected || highlighted,
        glyph = if (file.directory) RowGlyph.FOLDER else RowGlyph.FILE,
        showDate = wide,
        enabled = true,
        onClick = if (file.directory) onOpen else onSelect,
        onLongClick = onLongSelect,
    )
}
