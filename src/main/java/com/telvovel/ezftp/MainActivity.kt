package com.telvovel.ezftp

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import com.telvovel.ezftp.core.EzFtpController
import com.telvovel.ezftp.core.ImportLimits
import com.telvovel.ezftp.core.LocalIds
import com.telvovel.ezftp.core.UserFacing
import com.telvovel.ezftp.data.AndroidLocalGateway
import com.telvovel.ezftp.data.PreferenceSkinStore
import com.telvovel.ezftp.ui.DeferredHostKeyInteraction
import com.telvovel.ezftp.ui.EzFtpRoute
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The one screen: builds the controller from the app's container, shows [EzFtpRoute] for its state,
 * and holds what needs an activity: shared and picked files, the folder picker and all-files access.
 */
class MainActivity : ComponentActivity() {
    private lateinit var container: AppContainer
    private lateinit var controller: EzFtpController

    // "Open folder...": the picked tree is kept with a persistable grant and becomes a bookmark.
    private val pickFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree != null) keepFolder(tree)
    }

    // Import HTML and Import ZIP in Options.
    private val pickFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) readShared(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        container = (application as EzFtpApp).container
        controller = EzFtpController(
            profiles = container.profiles,
            passwords = container.passwords,
            local = container.local,
            sessions = container.sessions,
            hostKeyStore = container.hostKeys,
            hostKeyInteraction = DeferredHostKeyInteraction(),
            scope = lifecycleScope,
        )
        val skinStore = PreferenceSkinStore(getSharedPreferences(AndroidLocalGateway.PREFERENCES, MODE_PRIVATE))
        // A recreated activity has already read its intent.
        if (savedInstanceState == null) readIntent(intent)
        setContent {
            val state by controller.state.collectAsState()
            var skin by remember { mutableStateOf(skinStore.load()) }
            EzFtpRoute(
                state = state,
                skin = skin,
                allFilesOption = BuildConfig.ALL_FILES_OPTION,
                onQuickConnect = controller::quickConnect,
                onCancel = CancelTransferAction(controller),
                onShowProfiles = ShowProfilesRef(controller),
                onDisconnect = DisconnectRef(controller),
                onReconnect = ReconnectRef(controller),
                onUnzip = BeginUnzipAction(controller),
                onJumpRemote = OpenRemoteAction(controller),
                onJumpLocal = JumpLocalRef(controller),
                onSelectAllRemote = SelectAllRemoteAction(controller),
                onSelectAllLocal = SelectAllLocalRef(controller),
                onClearRemoteSelection = ClearRemoteSelectionAction(controller),
                onClearLocalSelection = ClearLocalSelectionRef(controller),
                onUpRemote = UpRemoteAction(controller),
                onUpLocal = controller::upLocal,
                onHomeRemote = HomeRemoteAction(controller),
                onHomeLocal = HomeLocalAction(controller),
                onRefreshRemote = RefreshRemoteAction(controller),
                onRefreshLocal = RefreshLocalAction(controller),
                onMkdirRemote = MkdirRemoteAction(controller),
                onMkdirLocal = MkdirLocalRef(controller),
                onDeleteRemote = DeleteSelectedRemoteAction(controller),
                onDeleteLocal = DeleteSelectedLocalAction(controller),
                onRenameRemote = RenameSelectedRemoteAction(controller),
                onRenameLocal = RenameSelectedLocalAction(controller),
                onViewRemote = ViewSelectedRemoteAction(controller),
                onViewLocal = ViewSelectedLocalAction(controller),
                onActivateRemote = ActivateRemoteAction(controller),
                onActivateLocal = ActivateLocalRef(controller),
                onLongPressRemote = LongPressRemoteAction(controller),
                onLongPressLocal = LongPressLocalRef(controller),
                onDownload = DownloadAction(controller),
                onUpload = UploadAction(controller),
                onChooseFolder = { pickFolder.launch(null) },
                onGrantAllFiles = ::grantAccess,
                onOpenImports = { controller.showOnly(LocalIds.IMPORTS, "Imported files") },
                onImportHtml = { pickFile.launch(arrayOf("text/html")) },
                onImportZip = { pickFile.launch(arrayOf("application/zip")) },
                onSkin = { id ->
                    skinStore.save(id)
                    skin = id
                },
                onShowBrowser = controller::showBrowser,
                onNewProfile = NewProfileRef(controller),
                onEditProfile = EditProfileRef(controller),
                onDeleteProfile = DeleteProfileRef(controller),
                onConnect = controller::connect,
                onEditorChange = UpdateEditorRef(controller),
                onProtocol = SetProtocolRef(controller),
                onUsePhoneFolder = UseOpenPhoneFolderAsStartRef(controller),
                onClearPhoneFolder = ClearLocalStartRef(controller),
                onSaveEditor = { controller.saveEditor() },
                onAnswerHostKey = controller::answerHostKey,
                onForgetHostKey = ForgetHostKeyRef(controller),
                onConfirmOverwrite = ConfirmOverwriteAction(controller),
                onDeclineOverwrite = DeclineOverwriteAction(controller),
                onConfirmImportOverwrite = ConfirmImportOverwriteAction(controller),
                onDeclineImportOverwrite = DeclineImportOverwriteAction(controller),
                onConfirmZip = ConfirmZipAction(controller),
                onDeclineZip = DeclineZipAction(controller),
                onUnzipEnter = UnzipEnterAction(controller),
                onUnzipUp = UnzipUpRef(controller),
                onUnzipJump = UnzipJumpRef(controller),
                onUnzipUseNamedFolder = UnzipUseNamedFolderRef(controller),
                onCancelUnzip = CancelUnzipRef(controller),
                onConfirmUnzipDestination = ConfirmUnzipDestinationRef(controller),
                onAnswerUnzip = AnswerUnzipRef(controller),
                onDismissPreview = DismissPreviewRef(controller),
                onDismissStorageAccessPrompt = controller::dismissStorageAccessPrompt,
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readIntent(intent)
    }

    // Back from the all-files access screen with access granted: reopen the folder that asked.
    override fun onResume() {
        super.onResume()
        if (controller.state.value.needsStorageAccess && container.local.hasAllFilesAccess()) {
            controller.onStorageAccessGranted()
        }
    }

    override fun onDestroy() {
        // Each activity builds its own controller, so its session and secrets end with it.
        controller.close()
        super.onDestroy()
    }

    /** A file shared to the app (ACTION_SEND) or opened with it (ACTION_VIEW). */
    private fun readIntent(intent: Intent) {
        val uri = when (intent.action) {
            Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            Intent.ACTION_VIEW -> intent.data
            else -> null
        }
        if (uri != null) readShared(uri)
    }

    /**
     * Stages a shared or picked file for import: a ZIP is spilled to a file and its bytes previewed
     * by stageZip; anything else goes to stageHtml, which accepts only index.html.
     */
    internal fun readShared(uri: Uri) {
        val name = sharedName(uri)
        val zip = contentResolver.getType(uri) == "application/zip" || name.endsWith(".zip", ignoreCase = true)
        lifecycleScope.launch {
            try {
                if (zip) {
                    val file = withContext(Dispatchers.IO, readSharedFile(uri))
                        ?: return@launch controller.showMessage("Could not read $name.")
                    val bytes = withContext(Dispatchers.IO) {
                        try {
                            file.inputStream().use { ImportLimits.readCapped(it, ImportLimits.ZIP_BYTES) }
                        } finally {
                            file.delete()
                        }
                    }
                    controller.stageZip(bytes)
                } else {
                    val bytes = withContext(Dispatchers.IO) { readSharedBytes(uri) }
                        ?: return@launch controller.showMessage("Could not read $name.")
                    controller.stageHtml(name, bytes)
                }
            } catch (e: Exception) {
                controller.showMessage(UserFacing.describe(e))
            }
        }
    }

    /** Copies the shared ZIP into the app's cache; null when the resolver opens no stream. */
    internal fun spillZip(uri: Uri): File? {
        val input = contentResolver.openInputStream(uri) ?: return null
        val file = File(cacheDir, "shared.zip")
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file
    }

    // The provider's display name, else the last segment of the uri.
    private fun sharedName(uri: Uri): String =
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: uri.lastPathSegment.orEmpty().substringAfterLast('/')

    private fun keepFolder(tree: Uri) {
        contentResolver.takePersistableUriPermission(
            tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        val folderId = container.local.directoryIdForBookmark(tree.toString())
        controller.addBookmark(tree.toString(), container.local.label(folderId))
    }

    /** The all-files access screen where the build offers it; otherwise a folder the person picks. */
    private fun grantAccess() {
        if (BuildConfig.ALL_FILES_OPTION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName")))
        } else {
            pickFolder.launch(null)
        }
    }
}
