/*
 * The app's one screen entry: applies the skin, shows the Servers list, the server editor or the
 * file manager for AppState.screen, and over any of them the dialogs the state asks for. Like
 * EzFtpRouteBoxContent it holds no file state; every action leaves through a callback.
 */
package com.telvovel.ezftp.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.telvovel.ezftp.core.AppState
import com.telvovel.ezftp.core.EditorState
import com.telvovel.ezftp.core.ListedFile
import com.telvovel.ezftp.core.Protocol
import com.telvovel.ezftp.core.RemoteEntry
import com.telvovel.ezftp.core.Screen
import com.telvovel.ezftp.core.UnzipChoice

/**
 * The callbacks up to onSkin are the file manager's (see EzFtpRouteBoxContent); onConnect takes the
 * profile id and the typed password, which the Servers list leaves empty.
 */
@Composable
fun EzFtpRoute(
    state: AppState,
    skin: SkinId,
    allFilesOption: Boolean,
    onQuickConnect: (String, String, String, String, Protocol, Boolean) -> Unit,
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
    onOpenImports: () -> Unit,
    onImportHtml: () -> Unit,
    onImportZip: () -> Unit,
    onSkin: (SkinId) -> Unit,
    onShowBrowser: () -> Unit,
    onNewProfile: () -> Unit,
    onEditProfile: (String) -> Unit,
    onDeleteProfile: (String) -> Unit,
    onConnect: (String, String) -> Unit,
    onEditorChange: ((EditorState) -> EditorState) -> Unit,
    onProtocol: (Protocol) -> Unit,
    onUsePhoneFolder: () -> Unit,
    onClearPhoneFolder: () -> Unit,
    onSaveEditor: () -> Unit,
    onAnswerHostKey: (Boolean) -> Unit,
    onForgetHostKey: () -> Unit,
    onConfirmOverwrite: () -> Unit,
    onDeclineOverwrite: () -> Unit,
    onConfirmImportOverwrite: () -> Unit,
    onDeclineImportOverwrite: () -> Unit,
    onConfirmZip: () -> Unit,
    onDeclineZip: () -> Unit,
    onUnzipEnter: (String, String) -> Unit,
    onUnzipUp: () -> Unit,
    onUnzipJump: (String) -> Unit,
    onUnzipUseNamedFolder: () -> Unit,
    onCancelUnzip: () -> Unit,
    onConfirmUnzipDestination: () -> Unit,
    onAnswerUnzip: (UnzipChoice) -> Unit,
    onDismissPreview: () -> Unit,
    onDismissStorageAccessPrompt: () -> Unit,
) {
    val tokens = skinTokens(skin)
    // Which pane acted last in the wide layout; the file manager sets it, nothing above reads it.
    val focusLocal = remember { mutableStateOf(true) }
    MaterialTheme(colorScheme = tokens.material) {
        CompositionLocalProvider(LocalSkin provides tokens) {
            Surface(Modifier.fillMaxSize(), color = tokens.chrome, contentColor = tokens.ink) {
                // An Editor screen without editor state falls back to the Servers list.
                val editor = state.editor
                when {
                    state.screen == Screen.Profiles || (state.screen == Screen.Editor && editor == null) ->
                        ProfilesScreen(
                            profiles = state.profiles,
                            onAdd = onNewProfile,
                            onEdit = onEditProfile,
                            onConnect = { id -> onConnect(id, "") },
                            onDelete = onDeleteProfile,
                            onBack = onShowBrowser,
                        )
                    state.screen == Screen.Editor && editor != null ->
                        EditorScreen(
                            editor = editor,
                            onChange = onEditorChange,
                            onProtocol = onProtocol,
                            onUsePhoneFolder = onUsePhoneFolder,
                            onClearPhoneFolder = onClearPhoneFolder,
                            onSave = onSaveEditor,
                            onConnect = { password -> onConnect(editor.profileId, password) },
                            onBack = onShowProfiles,
                        )
                    else -> BoxWithConstraints(Modifier.fillMaxSize()) {
                        EzFtpRouteBoxContent(
                            this, onQuickConnect, state, onCancel, onShowProfiles, onDisconnect,
                            onReconnect, onUnzip, onJumpRemote, onJumpLocal, onSelectAllRemote,
                            onSelectAllLocal, onClearRemoteSelection, onClearLocalSelection,
                            onUpRemote, onUpLocal, onHomeRemote, onHomeLocal, onRefreshRemote,
                            onRefreshLocal, onMkdirRemote, onMkdirLocal, onDeleteRemote, onDeleteLocal,
                            onRenameRemote, onRenameLocal, onViewRemote, onViewLocal, onActivateRemote,
                            onActivateLocal, onLongPressRemote, onLongPressLocal, onDownload, onUpload,
                            onChooseFolder, onGrantAllFiles, focusLocal, allFilesOption, onOpenImports,
                            onImportHtml, onImportZip, onSkin,
                        )
                    }
                }
            }
            // Dialogs, over whichever screen is shown. Later ones draw on top, so a question
            // asked during a transfer sits above its progress.
            state.transfer?.let { TransferDialog(it, onCancel) }
            if (state.storageAccessPrompt) {
                StorageAccessDialog(state.storageAccessFolder, onGrantAllFiles, onDismissStorageAccessPrompt)
            }
            val previewTitle = state.previewTitle
            val previewBody = state.previewBody
            if (previewTitle != null && previewBody != null) {
                PreviewDialog(previewTitle, previewBody, onDismissPreview)
            }
            state.zipPreview?.let { ZipPreviewDialog(it, onConfirmZip, onDeclineZip) }
            if (state.importOverwrite) {
                ImportOverwriteDialog(onConfirmImportOverwrite, onDeclineImportOverwrite)
            }
            state.unzipChooser?.let {
                UnzipChooserDialog(
                    it, onUnzipEnter, onUnzipUp, onUnzipJump, onUnzipUseNamedFolder,
                    onCancelUnzip, onConfirmUnzipDestination,
                )
            }
            state.unzipConflict?.let { UnzipConflictDialog(it, onAnswerUnzip) }
            state.overwrite?.let { OverwriteDialog(it, onConfirmOverwrite, onDeclineOverwrite) }
            state.hostKeyBlock?.let { HostKeyBlockDialog(it, onForgetHostKey) }
            state.hostKey?.let { HostKeyDialog(it, onAnswerHostKey) }
        }
    }
}
