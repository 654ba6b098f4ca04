/*
 * Builds fixed AppState values and renders each through EzFtpRoute with callbacks that do nothing,
 * so a skin can be drawn in a known state. sampleSkinState is the base: an SFTP server connected
 * at /home/demo, one local tree frame holding five entries, four remote entries, storage shortcuts
 * and a short log. Every other state copies the base, or for the queue state the multi-select
 * state, and overrides a few fields. Each Skin*Sample composable only passes its state to
 * SkinSample, which uses SkinId.Classic unless a skin is given.
 */
package com.telvovel.ezftp.ui

import androidx.compose.runtime.Composable
import com.telvovel.ezftp.core.ActiveTransfer
import com.telvovel.ezftp.core.AppState
import com.telvovel.ezftp.core.ConnectedServer
import com.telvovel.ezftp.core.ListedFile
import com.telvovel.ezftp.core.LocalFrame
import com.telvovel.ezftp.core.LocalIds
import com.telvovel.ezftp.core.OverwriteKind
import com.telvovel.ezftp.core.Protocol
import com.telvovel.ezftp.core.RemoteEntry
import com.telvovel.ezftp.core.SavedProfile
import com.telvovel.ezftp.core.Screen
import com.telvovel.ezftp.core.StartPlace

/** Renders EzFtpRoute with a sample state and no-op callbacks. */
@Composable
fun SkinSample(state: AppState = sampleSkinState(), skin: SkinId = SkinId.Classic) {
    // Each lambda's underscores match the arity of its parameter, six for onQuickConnect and two
    // for onConnect and onUnzipEnter. allFilesOption is fixed to true for every sample.
    EzFtpRoute(
        state = state,
        skin = skin,
        allFilesOption = true,
        onQuickConnect = { _, _, _, _, _, _ -> }, onCancel = {}, onShowProfiles = {},
        onDisconnect = {}, onReconnect = {}, onUnzip = {},
        onJumpRemote = {}, onJumpLocal = {}, onSelectAllRemote = {}, onSelectAllLocal = {},
        onClearRemoteSelection = {}, onClearLocalSelection = {},
        onUpRemote = {}, onUpLocal = {}, onHomeRemote = {}, onHomeLocal = {},
        onRefreshRemote = {}, onRefreshLocal = {}, onMkdirRemote = {}, onMkdirLocal = {},
        onDeleteRemote = {}, onDeleteLocal = {}, onRenameRemote = {}, onRenameLocal = {},
        onViewRemote = {}, onViewLocal = {}, onActivateRemote = {}, onActivateLocal = {},
        onLongPressRemote = {}, onLongPressLocal = {}, onDownload = {}, onUpload = {},
        onChooseFolder = {}, onGrantAllFiles = {}, onOpenImports = {}, onImportHtml = {},
        onImportZip = {}, onSkin = {},
        onShowBrowser = {}, onNewProfile = {}, onEditProfile = {}, onDeleteProfile = {},
        onConnect = { _, _ -> }, onEditorChange = {}, onProtocol = {},
        onUsePhoneFolder = {}, onClearPhoneFolder = {}, onSaveEditor = {},
        onAnswerHostKey = {}, onForgetHostKey = {}, onConfirmOverwrite = {}, onDeclineOverwrite = {},
        onConfirmImportOverwrite = {}, onDeclineImportOverwrite = {}, onConfirmZip = {}, onDeclineZip = {},
        onUnzipEnter = { _, _ -> }, onUnzipUp = {}, onUnzipJump = {}, onUnzipUseNamedFolder = {},
        onCancelUnzip = {}, onConfirmUnzipDestination = {}, onAnswerUnzip = {},
        onDismissPreview = {}, onDismissStorageAccessPrompt = {},
    )
}

/**
 * Shows the base state switched to Screen.Profiles with one saved profile listed.
 */
@Composable fun SkinServersSample() { SkinSample(sampleServersState()) }

/**
 * SavedProfile is built positionally, so its arguments must follow the constructor's order. Its
 * host, port and user match the server that the base state shows as connected.
 */
fun sampleServersState(): AppState = sampleSkinState().copy(
    screen = Screen.Profiles,
    profiles = listOf(
        SavedProfile(
            "preview", "Example FTP", Protocol.SFTP,
            "ftp.example.com", 22, "demo", "/home/demo",
            false, false, null, null,
        ),
    ),
)

/**
 * Has no arguments and builds fresh lists on every call, so each caller starts from the same
 * content.
 */
fun sampleSkinState(): AppState {
    val localRoot = "content://com.android.externalstorage.documents/tree/primary%3ADownload"
    // Builds a child document URI by appending the name to the Download document prefix, so each
    // entry sits under the frame's own document.
    fun doc(name: String) = "$localRoot/document/primary%3ADownload%2F$name"
    // One frame means the local pane is at its root level in this state.
    val frames = listOf(
        LocalFrame(LocalIds.tree(localRoot, "$localRoot/document/primary%3ADownload"), "Download"),
    )
    // Folders come first, built with LocalIds.tree and size 0, and files follow with
    // LocalIds.content and their byte sizes. The derived states look up the file rows by these
    // names.
    val local = listOf(
        ListedFile(LocalIds.tree(localRoot, doc("site")), "site", true, 0, DEMO_MTIME),
        ListedFile(LocalIds.tree(localRoot, doc("photos")), "photos", true, 0, DEMO_MTIME),
        ListedFile(LocalIds.content(doc("index.html")), "index.html", false, 4096, DEMO_MTIME),
        ListedFile(LocalIds.content(doc("notes.txt")), "notes.txt", false, 2048, DEMO_MTIME),
        ListedFile(LocalIds.content(doc("report.pdf")), "report.pdf", false, 182340, DEMO_MTIME),
    )
    // Each path is the connected root plus the name. The selection states use these paths as keys.
    val remote = listOf(
        RemoteEntry("public_html", "/home/demo/public_html", true, 0, DEMO_MTIME),
        RemoteEntry("backups", "/home/demo/backups", true, 0, DEMO_MTIME),
        RemoteEntry("index.html", "/home/demo/index.html", false, 4096, DEMO_MTIME),
        RemoteEntry("readme.txt", "/home/demo/readme.txt", false, 812, DEMO_MTIME),
    )
    // Fields not named here keep AppState's defaults.
    return AppState(
        localStack = frames,
        localItems = local,
        remoteItems = remote,
        connected = ConnectedServer(
            "preview",
            Protocol.SFTP,
            "ftp.example.com",
            22,
            "/home/demo",
            false,
        ),
        remotePath = "/home/demo",
        localPlaces = sampleStorageShortcuts(),
        log = listOf(
            "Connected to SFTP ftp.example.com.",
            "Server key confirmed for ftp.example.com.",
            "Directory listing of /home/demo successful.",
        ),
    )
}

/**
 * Local stack becomes one absolute-path frame with no items, and storageAccessPrompt is on, so the
 * pane shows the access prompt rather than rows.
 */
@Composable fun SkinGrantAccessSample() { SkinSample(sampleGrantAccessState()) }

/** Access to the local folder lost: an empty pane offering Grant access. */
fun sampleGrantAccessState(): AppState = sampleSkinState().copy(
    localStack = listOf(
        LocalFrame(LocalIds.abs("/storage/emulated/0/Uploads"), "Uploads"),
    ),
    localItems = emptyList(),
    storageAccessPrompt = true,
    banner = "No access to Download. Tap Grant access",
    storageAccessFolder = "Download",
    log = listOf(
        "No access to Download. Tap Grant access",
        "SAMPLE \u00b7 made-up folders",
    ),
)

/**
 * Keeps the base's five local rows but swaps the tree frame for an absolute-path frame.
 */
@Composable fun SkinDownloadShortcutSample() {
    SkinSample(sampleDownloadShortcutState())
}

/** The local pane opened at a folder named "Download". */
fun sampleDownloadShortcutState(): AppState {
    // The base is built once and copied, so the rows stay those of sampleSkinState.
    val base = sampleSkinState()
    return base.copy(
        localStack = listOf(LocalFrame(LocalIds.abs("/storage/emulated/0/Download"), "Download")),
        log = listOf("Opened Download.", "SAMPLE \u00b7 made-up folders"),
        localPlaces = sampleStorageShortcuts(),
    )
}

/**
 * Shows three local rows and two remote rows checked.
 */
@Composable fun SkinMultiSelectSample() { SkinSample(sampleMultiSelectState()) }

/** Three local rows and two remote rows checked. */
fun sampleMultiSelectState(): AppState {
    // Rows are found by name with first, which throws NoSuchElementException if a base entry is
    // renamed. The single localSelectionId (report.pdf) and remoteSelectionPath (readme.txt) are
    // also members of their sets.
    val base = sampleSkinState()
    return base.copy(
        localSelectionIds = setOf(
            base.localItems.first { it.name == "notes.txt" }.id,
            base.localItems.first { it.name == "report.pdf" }.id,
            base.localItems.first { it.name == "index.html" }.id,
        ),
        localSelectionId = base.localItems.first { it.name == "report.pdf" }.id,
        remoteSelectionPaths = setOf(
            base.remoteItems.first { it.name == "index.html" }.path,
            base.remoteItems.first { it.name == "readme.txt" }.path,
        ),
        remoteSelectionPath = base.remoteItems.first { it.name == "readme.txt" }.path,
        log = listOf("3 files selected on the phone.", "SAMPLE \u00b7 made-up folders"),
    )
}

/**
 * Shows the transfer over the multi-select state, so its checked rows stay visible.
 */
@Composable fun SkinQueueProgressSample() { SkinSample(sampleQueueProgressState()) }

/** An upload in progress: notes.txt half sent, item 2 of 7. */
fun sampleQueueProgressState(): AppState =
    sampleMultiSelectState().copy(
        transfer = ActiveTransfer(
            kind = OverwriteKind.UPLOAD,
            fileName = "notes.txt",
            done = 1_024L,
            total = 2_048L,
            index = 2,
            queueSize = 7,
        ),
        log = listOf("SAMPLE \u00b7 made-up folders"),
    )

/**
 * Shows both panes with every row checked.
 */
@Composable fun SkinSelectAllSample() { SkinSample(sampleSelectAllState()) }

/** Every row of both panes checked. */
fun sampleSelectAllState(): AppState {
    // Mapping every entry gives five local ids and four remote paths. The focused rows are the
    // last ones, report.pdf and readme.txt.
    val base = sampleSkinState()
    return base.copy(
        localSelectionIds = base.localItems.map { it.id }.toSet(),
        localSelectionId = base.localItems.last().id,
        remoteSelectionPaths = base.remoteItems.map { it.path }.toSet(),
        remoteSelectionPath = base.remoteItems.last().path,
        log = listOf("5 items selected on the phone.", "SAMPLE \u00b7 made-up folders"),
    )
}

/**
 * Shared modification time given to every local and remote entry.
 */
private const val DEMO_MTIME = 1762819080000L

/** Example storage shortcuts for the sample states. */
private fun sampleStorageShortcuts(): List<StartPlace> = listOf(
    StartPlace(LocalIds.abs("/storage/emulated/0/Download"), "Download"),
    StartPlace(LocalIds.abs("/storage/emulated/0/Documents"), "Documents"),
    StartPlace(LocalIds.abs("/storage/emulated/0/DCIM"), "DCIM"),
    StartPlace(LocalIds.abs("/storage/emulated/0"), "Internal storage"),
    StartPlace("imports:", "Imported files"),
)
