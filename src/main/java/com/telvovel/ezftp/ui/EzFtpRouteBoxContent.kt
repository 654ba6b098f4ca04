/*
 * Builds the main file-manager screen from an AppState snapshot and a large set of callbacks: a
 * command bar on top, then either two panes side by side with a draggable divider or one pane at a
 * time with a switch button, then an unzip progress strip, a log row and three dialogs. All file
 * data flows in from AppState and every user action flows back out through the callbacks; the only
 * state kept here is UI-local (dialog flags, split fraction, maximized pane, shown pane). Remote
 * entries are converted with toListed for display and mapped back to RemoteEntry by matching the
 * listed id against each remote path. In the wide layout, pane callbacks set focusLocal to
 * show which side acted before they forward the action.
 */
package com.telvovel.ezftp.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovel.ezftp.core.AppState
import com.telvovel.ezftp.core.LayoutPolicy
import com.telvovel.ezftp.core.ListedFile
import com.telvovel.ezftp.core.PaneLayout
import com.telvovel.ezftp.core.Protocol
import com.telvovel.ezftp.core.RemoteEntry
import com.telvovel.ezftp.core.StartPlace

/**
 * Owns no file state of its own; recomposes whenever the caller passes a new AppState. boxScope
 * supplies the available width that picks the layout and scales divider drags.
 */
@Composable
internal fun EzFtpRouteBoxContent(
    boxScope: BoxWithConstraintsScope,
    onQuickConnect: (String, String, String, String, Protocol, Boolean) -> Unit,
    state: AppState,
    onCancel: () -> Unit,
    onShowProfiles: () -> Unit,
    onDisconnect: () -> Unit,
    onReconnect: () -> Unit,
    onUnzip: (() -> Unit)?,
    onJumpRemote: (String) -> Unit,
    onJumpLocal: (String) -> Unit,
    onSelectAllRemote: () -> Unit,
    onSelectAllLocal: () -> Unit,
    onClearRemoteSelection: () -> Unit,
    onClearLocalSelection: () -> Unit,
    onUpRemote: () -> Unit,
    onUpLocal: () -> Unit,
    onHomeRemote: () -> Unit,
    onHomeLocal: () -> Unit,
    onRefreshRemote: () -> Unit,
    onRefreshLocal: () -> Unit,
    onMkdirRemote: (String) -> Unit,
    onMkdirLocal: (String) -> Unit,
    onDeleteRemote: () -> Unit,
    onDeleteLocal: () -> Unit,
    onRenameRemote: (String) -> Unit,
    onRenameLocal: (String) -> Unit,
    onViewRemote: () -> Unit,
    onViewLocal: () -> Unit,
    onActivateRemote: (RemoteEntry) -> Unit,
    onActivateLocal: (ListedFile) -> Unit,
    onLongPressRemote: (RemoteEntry) -> Unit,
    onLongPressLocal: (ListedFile) -> Unit,
    onDownload: () -> Unit,
    onUpload: () -> Unit,
    onChooseFolder: () -> Unit,
    onGrantAllFiles: () -> Unit,
    focusLocal: MutableState<Boolean>,
    allFilesOption: Boolean,
    onOpenImports: () -> Unit,
    onImportHtml: () -> Unit,
    onImportZip: () -> Unit,
    onSkin: (SkinId) -> Unit,
) {
        // The width in dp is truncated to an Int before LayoutPolicy decides; only
        // PaneLayout.SideBySide selects the two-pane branch, and any other result falls back to
        // one pane at a time.
        val wide = LayoutPolicy.paneLayout(boxScope.maxWidth.value.toInt()) == PaneLayout.SideBySide
        // Each dialog flag is set to true by a button and set back to false by that dialog's
        // dismiss or Close action.
        var connectDialog by remember { mutableStateOf(false) }
        var options by remember { mutableStateOf(false) }
        var help by remember { mutableStateOf(false) }
        // Share of the row width taken by the local pane in the side-by-side layout.
        val splitFracState = remember { mutableFloatStateOf(0.5f) }
        // Set by each pane's maximize toggle; while it names one pane, the other pane and the
        // divider are left out of composition.
        val maximizedPane = remember { mutableStateOf<String?>(null) }  // null = both, "remote"/"local" = one
        // Requested once after the first composition; by then the Column's modifier has attached
        // the requester, so the screen starts with key focus.
        val focusReq = remember { FocusRequester() }
        LaunchedEffect(Unit) { focusReq.requestFocus() }
        Column(
            modifier = Modifier.fillMaxSize().padding(4.dp).focusRequester(focusReq)
                .focusable(),
            verticalArrangement = Arrangement.Top,
        ) {
            // Connect and Options only flip local flags here; the dialogs they open are drawn at
            // the end of this function.
            TopCommands(
                state = state, onCancel = onCancel, onShowProfiles = onShowProfiles,
                onShowConnect = { connectDialog = true },
                onDisconnect = onDisconnect, onReconnect = onReconnect,
                onShowOptions = { options = true },)
            // Wide branch: both panes share one Row, sized by splitFracState unless one pane is
            // maximized.
            if (wide) {
                // weight(1f) gives the panes all the height left between the command bar and the
                // bottom strip.
                Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // The local pane is hidden only when the remote pane is maximized.
                    if (maximizedPane.value != "remote") {
                        // Precedence: an empty local stack always shows the shortcut hint;
                        // otherwise localError is shown only while storage access is needed, and
                        // it is suppressed in every other case.
                        val localError: String? = if (state.localStack.isEmpty()) {
                            "Use a shortcut, Open folder\u2026, or Grant access to reach Download."
                        } else if (state.needsStorageAccess) {
                            state.localError
                        } else {
                            null
                        }
                        // Weights: a maximized pane takes 1f; otherwise local gets the fraction
                        // and remote gets the rest, e.g. 0.3 gives local 0.3 and remote 0.7.
                        // onTransfer activates the entry before calling onUpload so the upload
                        // acts on that entry. The local pane's onHelp does nothing here.
                        SystemPane(
                            "Local System", localPath(state),
                            places = state.localPlaces, items = state.localItems,
                            selectedId = state.localSelectionId, selectedIds = state.localSelectionIds,
                            loading = state.localLoading, error = localError, ftp = false,
                            onHelp = {}, onJump = onJumpLocal,
                            onActivate = { entry ->
                                focusLocal.value = true
                                onActivateLocal(entry)
                            },
                            onOpen = { focusLocal.value = true; onActivateLocal(it) },
                            onLongPress = { focusLocal.value = true; onLongPressLocal(it) },
                            onSelectAll = onSelectAllLocal, onClearSelection = onClearLocalSelection,
                            onTransfer = { focusLocal.value = true; onActivateLocal(it); onUpload() },
                            onUp = { focusLocal.value = true; onUpLocal() },
                            onHome = onHomeLocal, onRefresh = onRefreshLocal,
                            onMkdir = onMkdirLocal, onDelete = onDeleteLocal,
                            onRename = onRenameLocal, onView = onViewLocal,
                            onToggleMaximize = { maximizedPane.value = if (maximizedPane.value == "local") null else "local" },
                            highlights = state.localHighlights, onUnzip = onUnzip,
                            shortcuts = storageShortcutPlaces(state.localPlaces), showOpenFolder = true,
                            onChooseFolder = onChooseFolder, needsStorageAccess = state.needsStorageAccess,
                            onGrantAccess = onGrantAllFiles,
                            modifier = Modifier.weight(if (maximizedPane.value == "local") 1f else splitFracState.floatValue).fillMaxHeight())
                    }
                    // -- inter-pane drag divider (hidden when maximized) --
                    if (maximizedPane.value == null) {
                        // The pointerInput key is maxWidth, so gesture detection restarts with the
                        // new width. Each drag step adds dragAmount in px divided by the full
                        // width in px; e.g. at 1600 px a 160 px drag to the right turns 0.5 into
                        // 0.6. The share stays within 0.1..0.9, so neither pane's weight reaches zero.
                        Column(Modifier.width(48.dp).fillMaxHeight().pointerInput(boxScope.maxWidth) {
                            // Dragging the divider moves the split between the two panes.
                            detectHorizontalDragGestures { _, dragAmount ->
                                splitFracState.floatValue = (splitFracState.floatValue + dragAmount / boxScope.maxWidth.toPx()).coerceIn(0.1f, 0.9f)
                            }
                        }, Arrangement.Center, Alignment.CenterHorizontally) {
                            // These buttons pass no entry; the callee acts on whatever selection
                            // the app state already holds. The test tags match the single-pane
                            // buttons, and only one branch is ever composed.
                            MiniButton("->", Modifier.semantics(mergeDescendants = false) { contentDescription = "Upload to server" }.testTag("upload"), 44.dp, { onUpload() })
                            Box(Modifier.height(8.dp))
                            MiniButton("<-", Modifier.semantics(mergeDescendants = false) { contentDescription = "Download to phone" }.testTag("download"), 44.dp, { onDownload() })
                        }
                    }
                    // The remote pane is hidden only when the local pane is maximized.
                    if (maximizedPane.value != "local") {
                        // Positional arguments follow SystemPane's parameter order. Recent remote
                        // paths become places whose id and label are both the path. The FTP flag
                        // is true only when connected over Protocol.FTP, and this pane's help
                        // opens the help dialog.
                        SystemPane("Remote System", state.remotePath ?: "", if (state.connected == null) "not connected" else "",
                            state.recentRemote.map { StartPlace(it, it) }, state.remoteItems.map { it.toListed() },
                            state.remoteSelectionPath, state.remoteSelectionPaths, state.remoteLoading,
                            if (state.connected == null) "Not connected." else null,
                            state.connected?.protocol == Protocol.FTP, { help = true }, onJumpRemote,
                            { entry ->
                                focusLocal.value = false
                                // Listed ids are remote paths. first takes the earliest match and
                                // throws NoSuchElementException if remoteItems no longer holds
                                // that path.
                                onActivateRemote(state.remoteItems.first { it.path == entry.id })
                            },
                            { entry ->
                                focusLocal.value = false
                                onActivateRemote(state.remoteItems.first { it.path == entry.id })
                            },
                            { entry ->
                                focusLocal.value = false
                                onLongPressRemote(state.remoteItems.first { it.path == entry.id })
                            },
                            onSelectAllRemote, onClearRemoteSelection,
                            { entry ->
                                focusLocal.value = false
                                // Activation comes first so the remote selection points at this
                                // entry when onDownload runs.
                                onActivateRemote(state.remoteItems.first { it.path == entry.id })
                                onDownload()
                            },
                            { focusLocal.value = false; onUpRemote() },
                            onHomeRemote, onRefreshRemote, onMkdirRemote, onDeleteRemote, onRenameRemote, onViewRemote,
                            { maximizedPane.value = if (maximizedPane.value == "remote") null else "remote" },
                            modifier = Modifier.weight(if (maximizedPane.value == "remote") 1f else 1f - splitFracState.floatValue).fillMaxHeight())
                    }
                }
            } else {
                // One pane at a time; the button row below switches between them.
                val shouldShowRemote = remember { mutableStateOf(false) }
                // Single-pane branch. Every value below is picked by shouldShowRemote. That flag
                // is remembered inside this branch, so it resets to local whenever the layout
                // switches to wide and back.
                val pTitle = if (shouldShowRemote.value) "Remote System" else "Local System"
                val pPath = if (shouldShowRemote.value) state.remotePath ?: "" else localPath(state)
                // A status is shown only for the remote side while disconnected.
                val pStatus = if (shouldShowRemote.value && state.connected == null) "not connected" else ""
                val pPlaces = if (shouldShowRemote.value) state.recentRemote.map { StartPlace(it, it) } else state.localPlaces
                val pItems = if (shouldShowRemote.value) state.remoteItems.map { it.toListed() } else state.localItems
                val pSelected = if (shouldShowRemote.value) state.remoteSelectionPath else state.localSelectionId
                val pSelectedIds = if (shouldShowRemote.value) state.remoteSelectionPaths else state.localSelectionIds
                // Highlights apply only to local entries; the remote side always gets an empty
                // set.
                val pHighlight: Set<String> = if (shouldShowRemote.value) emptySet() else state.localHighlights
                // Unzip is only offered on the local pane.
                val pUnzip = if (shouldShowRemote.value) null else onUnzip
                // Loading state comes from whichever side is shown.
                val pLoading = if (shouldShowRemote.value) state.remoteLoading else state.localLoading
                // Same error precedence as the wide layout: disconnected remote first, then the
                // empty local stack hint, then localError only while storage access is needed.
                val pError: String? = when {
                    shouldShowRemote.value && state.connected == null -> "Not connected."
                    !shouldShowRemote.value && state.localStack.isEmpty() -> "Use a shortcut, Open folder\u2026, or Grant access to reach Download."
                    !shouldShowRemote.value && state.needsStorageAccess -> state.localError
                    else -> null
                }
                // The lambdas read shouldShowRemote when they are invoked, so an action goes to
                // the pane on screen at the moment of the tap. The FTP flag is false whenever the
                // local side is shown.
                SystemPane(pTitle, pPath, pStatus, pPlaces, pItems, pSelected, pSelectedIds,
                 pLoading, pError, (shouldShowRemote.value && state.connected?.protocol == Protocol.FTP), { help = true },
                 if (shouldShowRemote.value) onJumpRemote else onJumpLocal,
                 { entry ->
                     if (shouldShowRemote.value) onActivateRemote(state.remoteItems.first { it.path == entry.id }) else onActivateLocal(entry)
                 },
                 { entry ->
                     if (shouldShowRemote.value) onActivateRemote(state.remoteItems.first { it.path == entry.id }) else onActivateLocal(entry)
                 },
                 { entry ->
                     if (shouldShowRemote.value) onLongPressRemote(state.remoteItems.first { it.path == entry.id }) else onLongPressLocal(entry)
                 },
                 if (shouldShowRemote.value) onSelectAllRemote else onSelectAllLocal,
                 if (shouldShowRemote.value) onClearRemoteSelection else onClearLocalSelection,
                 { entry ->
                     if (shouldShowRemote.value) {
                         // Same activate-then-transfer order as the wide layout: remote activation
                         // then download.
                         onActivateRemote(state.remoteItems.first { it.path == entry.id })
                         onDownload()
                     } else {
                         // Local activation then upload, so the upload targets the tapped file.
                         onActivateLocal(entry)
                         onUpload()
                     }
                 },
                 if (shouldShowRemote.value) onUpRemote else onUpLocal,
                 if (shouldShowRemote.value) onHomeRemote else onHomeLocal,
                 if (shouldShowRemote.value) onRefreshRemote else onRefreshLocal,
                 if (shouldShowRemote.value) onMkdirRemote else onMkdirLocal,
                 if (shouldShowRemote.value) onDeleteRemote else onDeleteLocal,
                 if (shouldShowRemote.value) onRenameRemote else onRenameLocal,
                 if (shouldShowRemote.value) onViewRemote else onViewLocal,
                 highlights = pHighlight, onUnzip = pUnzip,
                 shortcuts = if (shouldShowRemote.value) emptyList() else storageShortcutPlaces(state.localPlaces),
                 showOpenFolder = !shouldShowRemote.value, onChooseFolder = onChooseFolder,
                 needsStorageAccess = !shouldShowRemote.value && state.needsStorageAccess,
                 onGrantAccess = onGrantAllFiles,
                 modifier = Modifier.weight(1f).fillMaxWidth())
                // -- pane switch and transfer buttons --
                // Sits below the pane, outside its weight, so it always stays visible.
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    // The label is read during composition. The click flips the state, and the
                    // resulting recomposition swaps every pane value above.
                    MiniButton(if (shouldShowRemote.value) "Show local" else "Show remote", Modifier.padding(end = 8.dp), 120.dp, { shouldShowRemote.value = !shouldShowRemote.value })
                    // These carry the same tags and descriptions as the divider buttons in the
                    // wide layout.
                    MiniButton("->", Modifier.semantics(mergeDescendants = false) { contentDescription = "Upload to server" }.testTag("upload"), 44.dp, { onUpload() })
                    Box(Modifier.width(8.dp))
                    MiniButton("<-", Modifier.semantics(mergeDescendants = false) { contentDescription = "Download to phone" }.testTag("download"), 44.dp, { onDownload() })
                }
            }
            // -- unzip progress strip, shown while AppState.unzipProgress is set --
            state.unzipProgress?.let { up ->
                Text("Unzipping ${up.name} (${up.done} of ${up.total})", modifier = Modifier.padding(top = 2.dp),
                     color = LocalSkin.current.ink, fontSize = 12.sp, fontFamily = LocalSkin.current.pathFont, maxLines = 1)
                // Called without a progress value, so the bar is indeterminate; the counts appear
                // only in the text above it.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(3.dp),
                                        color = LocalSkin.current.accent, trackColor = LocalSkin.current.header)
            }
            // bottom strip: Log on the left, "Grant access" on the right.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The log takes all the width the fixed-size grant button leaves free.
                Box(Modifier.weight(1f)) { LogBox(state) }
                // Shown only while the app reports that storage access is needed, mirroring the
                // pane's own grant option.
                if (state.needsStorageAccess) {
                    MiniButton("Grant access", Modifier.padding(start = 4.dp).semantics(mergeDescendants = false) { contentDescription = "Grant access" }.testTag("grant-access"), 110.dp, { onGrantAllFiles() })
                }
            }
        }
        // -- dialogs --
        if (connectDialog) {
            // The dialog closes itself before forwarding the six fields, so it is gone even if
            // onQuickConnect fails or takes a while.
            ConnectDialog(
                onDismiss = { connectDialog = false },
                onConnect = { host, port, user, password, protocol, ftpOptIn ->
                    connectDialog = false; onQuickConnect(host, port, user, password, protocol, ftpOptIn); }
            )
        }
        // Every action button closes the dialog before it calls out; the skin buttons leave it
        // open so several skins can be tried in turn.
        if (options) {
            AlertDialog(
                onDismissRequest = { options = false },
                confirmButton = { TextButton(onClick = { options = false }) { Text("Close", color = LocalSkin.current.ink) } },
                title = { Text("Options", color = LocalSkin.current.ink) },
                text = { Column(Modifier.verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start) {
                    Text("Startup folder:", color = LocalSkin.current.ink)
                    MiniButton("Open folder\u2026", Modifier.padding(top = 6.dp), 140.dp, { options = false; onChooseFolder() })
                    // The all-files grant appears here only when the caller passes allFilesOption.
                    if (allFilesOption) {
                        Text("All Files permission:", color = LocalSkin.current.ink, modifier = Modifier.padding(top = 8.dp))
                        MiniButton("Grant access", Modifier.padding(top = 4.dp), 140.dp, { options = false; onGrantAllFiles() })
                    }
                    Text("Imported files folder:", color = LocalSkin.current.ink, modifier = Modifier.padding(top = 8.dp))
                    MiniButton("Open imports", Modifier.padding(top = 6.dp), 120.dp, { options = false; onOpenImports() })
                    MiniButton("Import HTML", Modifier.padding(top = 4.dp), 140.dp, { options = false; onImportHtml() })
                    MiniButton("Import ZIP", Modifier.padding(top = 4.dp), 140.dp, { options = false; onImportZip() })
                    Text("Skin (colour set):", color = LocalSkin.current.ink, modifier = Modifier.padding(top = 10.dp))
                    Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // One button per SkinId entry in declaration order, each tagged with the
                        // entry name for tests.
                        SkinId.entries.forEach { id ->
                            EzTextButton({ onSkin(id) }, Modifier.testTag("skin-${id.name}")) { SkinOptionLabel(id == LocalSkin.current.id, id) }
                        }
                    }
                } },
            )
        }
        // In the wide layout only the remote pane opens this; in the single-pane layout either
        // side can.
        if (help) {
            AlertDialog(
                onDismissRequest = { help = false },
                confirmButton = { TextButton(onClick = { help = false }) { Text("Close", color = LocalSkin.current.ink) } },
                title = { Text("ezFTP Local Commander Help", color = LocalSkin.current.ink) },
                text = { Column { Text("One local folder browser for Download. Remote is limited to server-hosted online data files only.", color = LocalSkin.current.ink)
                    Text("Bottom buttons: View, Edit, Copy, Copy-To, Move, Create, Delete, Rename, Quit. Visible labels only.", color = LocalSkin.current.ink)
                    Text("Local shortcuts surfaced: Download, Files, Exports, ezFTPOnline.", color = LocalSkin.current.ink); Text("Quit returns to the start local folder. Options changes it.", color = LocalSkin.current.ink) } },
            )
        }
}
