package com.telvovel.ezftp.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import com.telvovel.ezftp.core.ListedFile
import com.telvovel.ezftp.core.StartPlace

/**
 * One file pane (local or remote). Owns the pane's remembered state (path draft and editing,
 * recent-folders menu, title tap time, the name prompt's mode and the delete question), draws
 * [SystemPaneContent] with it, and shows the ChgDir/MkDir/Rename prompt and the Delete
 * confirmation the side buttons ask for. [status] is shown in the path field while the path is
 * empty; [error] is the hint under ".." when nothing is listed.
 */
@Composable
internal fun SystemPane(
    title: String,
    path: String,
    status: String = "",
    places: List<StartPlace>,
    items: List<ListedFile>,
    selectedId: String?,
    selectedIds: Set<String>,
    loading: Boolean,
    error: String?,
    ftp: Boolean,
    onHelp: () -> Unit,
    onJump: (String) -> Unit,
    onActivate: (ListedFile) -> Unit,
    onOpen: (ListedFile) -> Unit,
    onLongPress: (ListedFile) -> Unit,
    onSelectAll: () -> Unit,
    onClearSelection: () -> Unit,
    onTransfer: (ListedFile) -> Unit,
    onUp: () -> Unit,
    onHome: () -> Unit,
    onRefresh: () -> Unit,
    onMkdir: (String) -> Unit,
    onDelete: () -> Unit,
    onRename: (String) -> Unit,
    onView: () -> Unit,
    onToggleMaximize: () -> Unit = {},
    highlights: Set<String> = emptySet(),
    onUnzip: (() -> Unit)? = null,
    shortcuts: List<StartPlace> = emptyList(),
    showOpenFolder: Boolean = false,
    onChooseFolder: () -> Unit = {},
    needsStorageAccess: Boolean = false,
    onGrantAccess: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val lastTitle = remember { mutableLongStateOf(0L) }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // The draft starts over from each new path.
    val draft = remember(path) { mutableStateOf(path) }
    val fieldFocus = remember { FocusRequester() }
    val editing = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    // "dir", "mkdir" or "rename" while the name prompt is open; null otherwise.
    val askName = remember { mutableStateOf<String?>(null) }
    val askDelete = remember { mutableStateOf(false) }
    // Once the path field is shown, focus moves into it.
    LaunchedEffect(editing.value) { if (editing.value) requestRootFocus(fieldFocus) }
    BoxWithConstraints(modifier.pointerInput(Unit) { detectSystemPaneTaps(editing, focusManager, keyboard) }) {
        SystemPaneContent(
            shortcuts = shortcuts, showOpenFolder = showOpenFolder, needsGrantAccess = needsStorageAccess,
            loading = loading, entries = items, onMaximize = onToggleMaximize, title = title,
            insecure = ftp, onInsecure = onHelp, lastTitle = lastTitle, focusManager = focusManager,
            keyboard = keyboard, onJump = onJump, draft = draft, fieldFocus = fieldFocus, editing = editing,
            placeholder = status, menu = menu, places = places, onChooseFolder = onChooseFolder,
            onGrantAccess = onGrantAccess, onUp = onUp, emptyHint = error, selectedId = selectedId,
            selectedIds = selectedIds, highlights = highlights, onOpen = onOpen, onSelect = onActivate,
            onLongPress = onLongPress, onSelectAllFiles = onSelectAll, onClearSelection = onClearSelection,
            onView = onView, onUnzip = onUnzip, onRefresh = onRefresh, onHome = onHome,
            askName = askName, askDelete = askDelete,
        ).invoke(this)
    }
    askName.value?.let { mode ->
        // ChgDir starts from the shown path, Rename from the selected name, MkDir from nothing.
        val value = remember(mode) {
            mutableStateOf(
                when (mode) {
                    "dir" -> path
                    "rename" -> items.firstOrNull { it.id == selectedId }?.name ?: ""
                    else -> ""
                },
            )
        }
        AlertDialog(
            onDismissRequest = { askName.value = null },
            confirmButton = { SystemPaneConfirmButton(value, mode, onMkdir, onRename, onJump, askName) },
            dismissButton = { EzTextButton({ askName.value = null }) { Text("Cancel") } },
            title = {
                Text(
                    when (mode) {
                        "mkdir" -> "New folder in $title"
                        "rename" -> "Rename"
                        else -> "Change folder"
                    },
                )
            },
            text = {
                OutlinedTextField(
                    value = value.value,
                    onValueChange = { value.value = it },
                    modifier = Modifier.testTag("name-field"),
                    label = { Text(if (mode == "dir") "Folder" else "Name") },
                    singleLine = true,
                    colors = ezTextFieldColors(),
                )
            },
        )
    }
    if (askDelete.value) {
        AlertDialog(
            onDismissRequest = { askDelete.value = false },
            confirmButton = { EzTextButton({ askDelete.value = false; onDelete() }) { Text("Delete") } },
            dismissButton = { EzTextButton({ askDelete.value = false }) { Text("Cancel") } },
            title = { Text("Delete from $title?") },
            text = { Text("The selected items are deleted for good.") },
        )
    }
}
