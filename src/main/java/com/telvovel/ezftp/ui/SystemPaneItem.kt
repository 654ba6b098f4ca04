package com.telvovel.ezftp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telvovel.ezftp.core.Formatters
import com.telvovel.ezftp.core.ListedFile

/**
 * Row content of the system pane's lazy list. It folds the selected id, the
 * selected ids and the highlights into the single `selected` flag
 * [FileRow] takes.
 */
internal class SystemPaneItem(
    private val items: List<ListedFile>,
    private val selectedId: String?,
    private val selectedIds: Set<String>,
    private val highlights: Set<String>,
    private val showDate: Boolean,
    private val onOpen: (ListedFile) -> Unit,
    private val onSelect: (ListedFile) -> Unit,
    private val onLongPress: (ListedFile) -> Unit,
) {
    /** Renders the row at [index]; folders are disabled unless something is selected or the row is active. */
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index comes from the lazy list and must be below items.size.
        val file = items[index]
        // Any one of the three matches makes the row active. A highlighted row shows as selected
        // even when nothing is selected.
        val active = file.id == selectedId || file.id in selectedIds || file.id in highlights
        // Remembered actions are rebuilt only when the file or a handler changes. A new selectedId
        // alone keeps them.
        FileRow(
            name = file.name,
            size = if (file.directory) "" else Formatters.size(file.size),
            date = Formatters.shortModified(file.modifiedMillis),
            selected = active,
            glyph = if (file.directory) RowGlyph.FOLDER else RowGlyph.FILE,
            showDate = showDate,
            enabled = !file.directory || active || selectedIds.isNotEmpty() || selectedId != null,
            onClick = remember(file, onOpen, onSelect) { FileOpenAction(file, onOpen, onSelect) },
            onLongClick = remember(onLongPress, file) { LongPressAction(onLongPress, file) },
        )
    }
}
