/*
 * Builds a transfer context from the app's selection and busy state, and checks the connection
 * editor's fields. The two selection helpers use the multi-selection set when it is non-empty and
 * otherwise the single selected id or path. toTransferContext calls both helpers. It names only
 * the first selected row on each side, and it counts every selected row and notes whether any is a
 * folder.
 */
package com.telvovel.ezftp.core

/**
 * busy is true while any one of transfer, overwrite, zipPreview or unzipProgress is set, or while
 * importOverwrite is true, so a single pending prompt blocks new transfers.
 */
internal fun AppState.toTransferContext(): TransferContext {
    val local = selectedLocalItems()
    val remote = selectedRemoteItems()
    val localItem = local.firstOrNull()
    val remoteItem = remote.firstOrNull()
    return TransferContext(
        phoneFileName = localItem?.name,
        phoneFileIsDirectory = localItem?.directory ?: false,
        phoneFolderLabel = localStack.lastOrNull()?.label,
        serverFileName = remoteItem?.name,
        serverFileIsDirectory = remoteItem?.directory ?: false,
        serverFolderPath = remotePath,
        connected = connected != null,
        busy = transfer != null || overwrite != null || importOverwrite || zipPreview != null ||
            unzipProgress != null,
        phoneSelectedCount = local.size,
        phoneSelectedHasFolder = local.any { it.directory },
        serverSelectedCount = remote.size,
        serverSelectedHasFolder = remote.any { it.directory },
    )
}

/**
 * Checks run in order and the first failure is returned, so the user sees one message at a time;
 * null means every field passed.
 */
fun editorError(editor: EditorState): String? {
    if (editor.host.isBlank()) return "Enter the server address."
    if (editor.host.any { it.isWhitespace() }) return "The server address cannot contain spaces."
    val port = editor.portText.trim().toIntOrNull()
    // The text is trimmed first, so " 21 " gives 21. Text that is not a number gives null, and "0"
    // or "70000" falls outside 1..65535; all of these return the same message.
    if (port == null || port !in 1..65535) return "Enter a port from 1 to 65535."
    if (editor.username.isBlank()) return "Enter the user name."
    if (editor.protocol == Protocol.FTP && !editor.insecureFtpOptIn) return Copy.ftpBlocked
    return null
}

/** Selected local rows, or the single selected row when no multi-selection is set. */
fun AppState.selectedLocalItems(): List<ListedFile> {
    // With localSelectionIds empty and localSelectionId set to 7, ids becomes {7}; with both
    // unset, ids is empty and no rows match.
    val ids = localSelectionIds.ifEmpty { setOfNotNull(localSelectionId) }
    return localItems.filter { it.id in ids }
}

/** Selected remote rows, or the single selected row when no multi-selection is set. */
fun AppState.selectedRemoteItems(): List<RemoteEntry> {
    val paths = remoteSelectionPaths.ifEmpty { setOfNotNull(remoteSelectionPath) }
    return remoteItems.filter { it.path in paths }
}
