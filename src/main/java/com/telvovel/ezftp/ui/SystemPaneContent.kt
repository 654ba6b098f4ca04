/*
 * Draws the body of a local-files pane from lists, flags and callbacks passed into the
 * constructor, with every piece of mutable state (title tap time, path draft, editing flag, menu
 * flag, askName, askDelete) held by the caller. The invoke method stacks a title bar, a path bar
 * that switches between read-only text and an editable field, an optional row of shortcuts, a
 * loading bar, the listing table with its selection bar and side buttons, and a summary line.
 * Nothing here changes the listing or the selection itself. User actions either call the callbacks
 * such as onJump, onOpen and onSelect, or set the caller's shared state. One width test made at
 * the start decides whether the Date column appears, and the header, the parent row and each file
 * row all use that same result.
 */
package com.telvovel.ezftp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovel.ezftp.core.ListSummary
import com.telvovel.ezftp.core.ListedFile
import com.telvovel.ezftp.core.LocalIds
import com.telvovel.ezftp.core.PaneSelection
import com.telvovel.ezftp.core.SelectedItem
import com.telvovel.ezftp.core.StartPlace

/**
 * Body of a system (local) pane: title bar, path bar, shortcuts, listing
 * table with the side buttons, and the summary line.
 */
internal class SystemPaneContent(
    private val shortcuts: List<StartPlace>,
    private val showOpenFolder: Boolean,
    private val needsGrantAccess: Boolean,
    private val loading: Boolean,
    private val entries: List<ListedFile>,
    private val onMaximize: () -> Unit,
    private val title: String,
    private val insecure: Boolean,
    private val onInsecure: () -> Unit,
    private val lastTitle: MutableLongState,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val onJump: (String) -> Unit,
    private val draft: MutableState<String>,
    private val fieldFocus: FocusRequester,
    private val editing: MutableState<Boolean>,
    private val placeholder: String,
    private val menu: MutableState<Boolean>,
    private val places: List<StartPlace>,
    private val onChooseFolder: () -> Unit,
    private val onGrantAccess: () -> Unit,
    private val onUp: () -> Unit,
    private val emptyHint: String?,
    private val selectedId: String?,
    private val selectedIds: Set<String>,
    private val highlights: Set<String>,
    private val onOpen: (ListedFile) -> Unit,
    private val onSelect: (ListedFile) -> Unit,
    private val onLongPress: (ListedFile) -> Unit,
    private val onSelectAllFiles: () -> Unit,
    private val onClearSelection: () -> Unit,
    private val onView: () -> Unit,
    private val onUnzip: (() -> Unit)?,
    private val onRefresh: () -> Unit,
    private val onHome: () -> Unit,
    private val askName: MutableState<String?>,
    private val askDelete: MutableState<Boolean>,
) {

    // The pane body takes the BoxWithConstraintsScope as an argument; the caller runs it from its
    // BoxWithConstraints content. All mutable state (title tap time, draft, editing, menu,
    // askName, askDelete) is owned by the caller and only read or written here.
    @Composable
    fun invoke(boxScope: BoxWithConstraintsScope) {
        // `wide` is computed once and must drive the Date column in the header, the parent row and
        // every FileRowView alike, or the columns fall out of line.
        // Unbounded width counts as wide.
        val wide = !boxScope.maxWidth.value.isFinite() || boxScope.maxWidth >= 300.dp
        // Outer frame of the pane. Only the listing Row below has weight(1f), so it takes whatever
        // height the title bar, path bar, shortcuts, progress bar and summary line leave over.
        Column(
            Modifier
                .fillMaxSize()
                .framed(LocalSkin.current.panel),
        ) {
            // Title bar — double-tap maximize, cleartext chip on the right.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(LocalSkin.current.titleBar)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Double-tap via a last-tap timestamp.
                Text(
                    title,
                    color = LocalSkin.current.titleText,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .weight(1f)
                        .clickable {
                            // Each tap compares its time with the previous tap, then always stores
                            // its own time. With taps at 1000, 1300 and 1600 ms, the gaps are 300
                            // and 300, both under 350. So the second and third taps each call
                            // onMaximize.
                            val now = System.currentTimeMillis()
                            if (now - lastTitle.longValue < 350) onMaximize()
                            lastTitle.longValue = now
                        },
                )
                // The chip appears only when insecure is true. Tapping it hands control to
                // onInsecure and does not change the insecure flag here.
                if (insecure) {
                    Text(
                        "FTP unencrypted",
                        color = LocalSkin.current.titleChip,
                        fontSize = 11.sp,
                        modifier = Modifier
                            .clickable(onClick = onInsecure)
                            .padding(horizontal = 4.dp),
                    )
                }
            }

            // Path bar: click-to-edit path (Enter/Go jumps to the folder),
            // recent-folders menu, and Edit/Go toggle.
            Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // An empty draft shows the placeholder in the muted colour, so the user cannot
                // mistake it for a real path. Any non-empty draft is shown as typed, in ink.
                val shown = draft.value.ifEmpty { placeholder }
                val shownColor = if (draft.value.isEmpty()) LocalSkin.current.muted else LocalSkin.current.ink
                // Jumps with the draft as it stands when the action fires, then leaves editing
                // mode and drops focus and the keyboard. The Go key and the edit/go button both
                // use this lambda, so the two paths behave alike.
                val goJump = {
                    onJump(draft.value)
                    editing.value = false
                    focusManager.clearFocus(force = true)
                    keyboard?.hide()
                }
                // The path Box takes the row width left over by the 36dp menu button and the 32dp
                // edit button.
                Box(Modifier.weight(1f).framed(LocalSkin.current.list).padding(horizontal = 4.dp, vertical = 4.dp)) {
                    // The path bar shows either the plain text or the text field, never both.
                    // Which one appears depends only on the caller's editing flag.
                    if (!editing.value) {
                        Text(
                            shown,
                            color = shownColor,
                            fontSize = 13.sp,
                            fontFamily = LocalSkin.current.pathFont,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier
                                .fillMaxWidth()
                                .pointerInput(draft.value) {
                                    // Keying pointerInput on draft.value restarts tap detection
                                    // whenever the draft changes. A tap only switches to editing
                                    // and clears any current focus. It does not request fieldFocus
                                    // here, so the text field does not take focus from this tap.
                                    detectTapGestures {
                                        focusManager.clearFocus(force = true)
                                        keyboard?.hide()
                                        editing.value = true
                                    }
                                },
                        )
                    } else {
                        // Every keystroke is written straight into the caller's draft state. The
                        // field holds no text of its own, and the caller sees partial input as it
                        // is typed.
                        BasicTextField(
                            value = draft.value,
                            onValueChange = { draft.value = it },
                            singleLine = true,
                            textStyle = TextStyle(
                                color = LocalSkin.current.ink,
                                fontSize = 13.sp,
                                fontFamily = LocalSkin.current.pathFont,
                            ),
                            cursorBrush = SolidColor(LocalSkin.current.ink),
                            keyboardOptions = KeyboardOptions(
                                imeAction = ImeAction.Go,
                            ),
                            keyboardActions = KeyboardActions(
                                onGo = { goJump() },
                            ),
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(fieldFocus),
                        )
                    }
                    // Recent-folders menu.
                    // Declared inside the path Box so the menu drops below the path field. Its
                    // open state is the caller's `menu` flag.
                    DropdownMenu(
                        expanded = menu.value,
                        onDismissRequest = { menu.value = false },
                    ) {
                        // Each recent place jumps with its id, not its label, unlike non-abs
                        // shortcuts below. Picking one closes the menu, drops focus and hides the
                        // keyboard first. The editing flag is left as it was.
                        places.forEach { place ->
                            DropdownMenuItem(
                                text = { Text(place.label) },
                                onClick = {
                                    menu.value = false
                                    focusManager.clearFocus(force = true)
                                    keyboard?.hide()
                                    onJump(place.id)
                                },
                            )
                        }
                    }
                }
                // The "v" button only opens the menu. Closing it is left to the dismiss handler or
                // to choosing an entry.
                MiniButton(
                    "v",
                    Modifier
                        .padding(start = 4.dp)
                        .semantics { contentDescription = "Recent folders" },
                    width = 36.dp,
                ) {
                    // Focus and the keyboard are released before the menu opens, so a path field
                    // that is being edited stops taking input. Editing mode itself stays on.
                    focusManager.clearFocus(force = true)
                    keyboard?.hide()
                    menu.value = true
                }
                // The Edit/Go button is a framed Box rather than a MiniButton, so it can hold the
                // pencil icon at a fixed 32dp square.
                Box(
                    Modifier
                        .padding(start = 4.dp)
                        .size(32.dp)
                        .framed(LocalSkin.current.button)
                        .semantics {
                            // The accessibility label follows the same editing flag that the click
                            // handler checks. The announced action therefore always matches what a
                            // tap will do.
                            contentDescription = if (editing.value) "Go to folder" else "Edit path"
                        }
                        .clickable {
                            // In editing mode the button jumps, exactly like the Go key. Outside
                            // it, the button only turns editing on. There is no way here to leave
                            // editing without jumping.
                            if (editing.value) goJump() else editing.value = true
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon's own description is null because the enclosing Box already carries
                    // the semantics label.
                    Icon(
                        Icons.Filled.Edit,
                        null,
                        Modifier.size(18.dp),
                        tint = LocalSkin.current.buttonText,
                    )
                }
            }
            // Local shortcuts: one tap to a start place; "abs:" ids jump to
            // their absolute path, others by label. "Open folder…" and
            // "Grant access" follow when needed.
            if (shortcuts.isNotEmpty() || showOpenFolder || needsGrantAccess) {
                // The row scrolls sideways, so any number of shortcuts keeps fixed-width buttons
                // instead of squeezing them. The scroll position is remembered across
                // recompositions.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The "Internal storage" label gets a 120dp button and every other shortcut
                    // gets 88dp. The test tag is built from the label, so two shortcuts with the
                    // same label would share a tag.
                    shortcuts.forEach { shortcut ->
                        MiniButton(
                            shortcut.label,
                            Modifier
                                .semantics { contentDescription = "Open ${shortcut.label}" }
                                .testTag("shortcut-${shortcut.label}"),
                            width = if (shortcut.label == "Internal storage") 120.dp else 88.dp,
                        ) {
                            // Only ids starting with "abs:" go through LocalIds.absPath. Any other
                            // shortcut jumps with its label text. So two shortcuts with different
                            // ids but the same label, both without the prefix, lead to the same
                            // jump.
                            if (shortcut.id.startsWith("abs:")) {
                                onJump(LocalIds.absPath(shortcut.id))
                            } else {
                                onJump(shortcut.label)
                            }
                        }
                    }
                    // The open-folder button just hands control to onChooseFolder. Whatever folder
                    // is picked reaches this pane only through a new constructor value.
                    if (showOpenFolder) {
                        MiniButton(
                            "Open folder…",
                            Modifier
                                .semantics { contentDescription = "Open folder" }
                                .testTag("open-folder"),
                            width = 110.dp,
                        ) {
                            onChooseFolder()
                        }
                    }
                    // The grant button appears only while needsGrantAccess is true. This pane
                    // never clears that flag.
                    if (needsGrantAccess) {
                        MiniButton(
                            "Grant access",
                            Modifier
                                .semantics { contentDescription = "Grant access" }
                                .testTag("grant-access-pane"),
                            width = 110.dp,
                        ) {
                            onGrantAccess()
                        }
                    }
                }
            }
            // The 2dp progress bar is shown only while loading. It shifts the listing down by 2dp
            // for that time.
            if (loading) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp),
                )
            }

            // Listing table with the side button column.
            Row(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(start = 4.dp, end = 4.dp, bottom = 4.dp),
            ) {
                // The listing column takes the width the side-button column does not need.
                Column(Modifier.weight(1f).fillMaxHeight().framed(LocalSkin.current.list)) {
                    // Header: Name / Size / Date (wide only).
                    Row(
                        Modifier.fillMaxWidth().background(LocalSkin.current.header)
                            .padding(horizontal = 4.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The empty 20dp box and the fixed 52dp and 96dp widths are repeated in
                        // the parent row below. Keep them equal, or the header labels drift away
                        // from their columns.
                        Box(Modifier.size(20.dp))
                        Text("Name", color = LocalSkin.current.ink, fontSize = 12.sp, modifier = Modifier.weight(1f).padding(start = 4.dp))
                        Text("Size", color = LocalSkin.current.ink, fontSize = 12.sp, modifier = Modifier.width(52.dp))
                        if (wide) {
                            Text("Date", color = LocalSkin.current.ink, fontSize = 12.sp, modifier = Modifier.width(96.dp))
                        }
                    }

                    // Selection bar: shown for multi-select and for a lone cursor.
                    val selectedItems = entries.filter {
                        // An entry counts as selected if its id is in the multi-select set or
                        // equals the lone cursor id. An entry matching both is kept once, because
                        // the filter walks the entries. Selected ids with no matching entry are
                        // ignored.
                        it.id in selectedIds || it.id == selectedId
                    }
                    // The bar is built only when at least one visible entry is selected. A
                    // selection whose ids are all absent from entries shows no bar.
                    if (selectedItems.isNotEmpty()) {
                        // The bar label comes from PaneSelection.summary, built from the id, name,
                        // directory flag and size of each selected visible entry.
                        val summary = PaneSelection.summary(
                            selectedItems.map { SelectedItem(it.id, it.name, it.directory, it.size) },
                        )
                        // PaneSelection.allSelected is given the selected visible ids and every
                        // entry. Its answer only changes the button's label and test tag. Both
                        // labels call the same onSelectAllFiles, so the caller decides whether to
                        // select or deselect.
                        val allOn = PaneSelection.allSelected(
                            selectedItems.map { it.id }.toSet(),
                            entries.map { SelectedItem(it.id, it.name, it.directory, it.size) },
                        )
                        // The selection bar sits between the header and the list, so it pushes the
                        // rows down rather than covering them.
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .background(LocalSkin.current.header)
                                .padding(horizontal = 4.dp, vertical = 2.dp)
                                .testTag("selection-bar"),
                        ) {
                            // The label is kept to one ellipsized line, so a long summary cannot
                            // change the bar's height.
                            Text(
                                summary.barLabel(),
                                color = LocalSkin.current.ink,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.testTag("selection-bar-label"),
                            )
                            // Select-all and Clear sit side by side at 120dp and 56dp.
                            Row(
                                Modifier.fillMaxWidth().padding(top = 2.dp),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Flips to "Deselect all" when all are selected.
                                MiniButton(
                                    if (allOn) "Deselect all" else "Select all",
                                    Modifier.testTag(if (allOn) "deselect-all" else "select-all"),
                                    width = 120.dp,
                                ) { onSelectAllFiles() }
                                // Clear goes straight to onClearSelection. The bar disappears only
                                // after the caller passes an empty selection back in.
                                MiniButton(
                                    "Clear",
                                    Modifier.testTag("clear-selection"),
                                    width = 56.dp,
                                ) { onClearSelection() }
                            }
                        }
                    }

                    // The list fills the height left in the column after the header and the
                    // optional selection bar.
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Parent-folder row.
                        item {
                            // The parent row is always the first item, even when the folder is
                            // empty or still loading. Tapping it calls onUp.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable(onClick = onUp)
                                    .padding(horizontal = 4.dp, vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // These blank boxes mirror the header's icon, Size and Date slots,
                                // so ".." lines up under Name.
                                Box(Modifier.size(20.dp))
                                Text("..", color = LocalSkin.current.ink, fontSize = 12.sp, modifier = Modifier.weight(1f).padding(start = 4.dp))
                                Box(Modifier.width(52.dp))
                                if (wide) {
                                    Box(Modifier.width(96.dp))
                                }
                            }
                        }
                        // The hint appears only when there are no entries and a hint was given. It
                        // then sits below the parent row.
                        if (entries.isEmpty() && emptyHint != null) {
                            item { Text(emptyHint, color = LocalSkin.current.muted, modifier = Modifier.padding(8.dp)) }
                        }
                        // Rows are keyed by id, so each row's state follows its entry when the
                        // list changes. LazyColumn rejects duplicate keys, so ids must be unique
                        // within entries.
                        items(entries, key = { it.id }) { entry ->
                            val isSelected = entry.id == selectedId ||
                                entry.id in selectedIds
                            // A row can be highlighted and selected at the same time. Both flags
                            // are passed to FileRowView independently.
                            val isHighlighted = entry.id in highlights
                            // Each row callback wraps its entry, so the pane-level handlers learn
                            // which file was tapped, long-pressed or opened.
                            FileRowView(
                                file = entry,
                                selected = isSelected,
                                highlighted = isHighlighted,
                                wide = wide,
                                onSelect = { onSelect(entry) },
                                onLongSelect = { onLongPress(entry) },
                                onOpen = { onOpen(entry) },
                            )
                        }
                    }
                }

                // Side buttons; they scroll when the pane is shorter than the column.
                Column(
                    Modifier.padding(start = 4.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // ChgDir, MkDir and Rename only write a mode string into askName, and Delete
                    // only sets askDelete. The caller reads and resets these, and nothing here
                    // acts on them.
                    MiniButton("ChgDir") { askName.value = "dir" }
                    MiniButton("MkDir") { askName.value = "mkdir" }
                    MiniButton("View") { onView() }
                    // The Unzip button exists only when the caller supplies onUnzip.
                    onUnzip?.let { unzip ->
                        MiniButton(
                            "Unzip",
                            Modifier.semantics { contentDescription = "Unzip" },
                        ) { unzip() }
                    }
                    // Rename writes "rename" into askName whether or not anything is selected.
                    MiniButton("Rename") { askName.value = "rename" }
                    // Delete raises the caller's confirmation flag. Deciding what to delete is
                    // left to the caller.
                    MiniButton("Delete") { askDelete.value = true }
                    MiniButton(
                        "Refresh",
                        Modifier.semantics { contentDescription = "Refresh" },
                    ) { onRefresh() }
                    MiniButton(
                        "Home",
                        Modifier.semantics { contentDescription = "Home" },
                    ) { onHome() }
                }
            }

            // Summary line: folder/file counts and sizes, plus the selection.
            val selectedNow = entries.filter {
                // This recomputes the same selection as the bar above, because that value is
                // scoped inside the listing column.
                it.id in selectedIds || it.id == selectedId
            }
            // Only selected files, not folders, count toward the selected byte total.
            val selectedFiles = selectedNow.filter { !it.directory }
            // Folder and file counts cover every entry, whether selected or not.
            val dirCount = entries.count { it.directory }
            // The file size total covers only non-directory entries, so folder sizes never enter
            // it.
            val files = entries.filter { !it.directory }
            // Suppose there are 2 folders and files of 100, 200 and 300 bytes. With just the
            // 200-byte file selected, the call is line(2, 3, 600, true, 200, 1). With just a
            // folder selected, the flag becomes false, the selected bytes 0 and the count 1.
            Text(
                ListSummary.line(
                    dirCount,
                    files.size,
                    files.sumOf { it.size },
                    selectedNow.size == 1 && selectedFiles.size == 1,
                    selectedFiles.sumOf { it.size },
                    selectedNow.size,
                ),
                color = LocalSkin.current.ink,
                fontSize = 12.sp,
                maxLines = 1,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            )
        }
    }
}
