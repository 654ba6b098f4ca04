/*
 * Holds the whole UI state as one immutable value, grouped into local workspace, remote
 * connection, transfer and overwrite prompts, host-key checks, zip and unzip steps, document
 * preview and storage access. As a data class, it changes through copy() naming only the altered
 * fields, so every other field carries over.
 */
package com.telvovel.ezftp.core

/**
 * Every field has a default, so AppState() gives the Browser screen with empty lists, false flags
 * and null nullable fields. Local and remote selection each keep a single id or path beside a set,
 * so both can be read apart.
 */
data class AppState(
    val screen: Screen = Screen.Browser,
    val profiles: List<SavedProfile> = emptyList(),
    val bookmarks: List<Bookmark> = emptyList(),
    val editor: EditorState? = null,
    // Local workspace
    val localStack: List<LocalFrame> = emptyList(),
    val localItems: List<ListedFile> = emptyList(),
    val localLoading: Boolean = false,
    val localError: String? = null,
    val localSelectionId: String? = null,
    val localSelectionIds: Set<String> = emptySet(),
    val localHighlights: Set<String> = emptySet(),
    // Browser connection
    val connected: ConnectedServer? = null,
    val remotePath: String? = null,
    val remoteItems: List<RemoteEntry> = emptyList(),
    val remoteLoading: Boolean = false,
    val remoteError: String? = null,
    val remoteSelectionPath: String? = null,
    val remoteSelectionPaths: Set<String> = emptySet(),
    // Transfer and overwrite prompt
    val transfer: ActiveTransfer? = null,
    val overwrite: OverwriteRequest? = null,
    val banner: String? = null,
    // Host-key challenge
    val hostKey: HostKeyChallenge? = null,
    val hostKeyBlock: HostKeyBlock? = null,
    // Zip preview and unzip flow
    val zipPreview: ZipPreview? = null,
    val unzipChooser: UnzipChooser? = null,
    val unzipConflict: UnzipConflict? = null,
    val unzipProgress: UnzipProgress? = null,
    val importOverwrite: Boolean = false,
    val log: List<String> = emptyList(),
    val localPlaces: List<StartPlace> = emptyList(),
    val recentRemote: List<String> = emptyList(),
    // Document preview; non-null title/body show it.
    val previewTitle: String? = null,
    val previewBody: String? = null,
    // Storage access
    val needsStorageAccess: Boolean = false,
    val storageAccessPrompt: Boolean = false,
    val storageAccessFolder: String? = null,
)
