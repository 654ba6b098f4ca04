package com.telvovel.ezftp.core

import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 256,000 bytes bounds both the listed file size and the previewed text length.
 */
private const val PREVIEW_LIMIT_BYTES = 256_000

class EzFtpController {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; Main.immediate runs UI
     * work without a redispatch when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val io: CoroutineDispatcher = Dispatchers.IO
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    private val transferQueue = ArrayDeque<PendingTransfer>()
    private val cancelRequested = AtomicBoolean(false)

    /**
     * Read from IO coroutines and written elsewhere, so reads must see the latest value.
     */
    @Volatile
    private var session: RemoteSession? = null
    private var transferJob: Job? = null
    private var queueCompleted = 0
    private var queueFailed = 0
    private var queueSkipped = 0

    /**
     * Opens the one remote file selected from the list as a text preview.
     * Files that look binary are refused with a message.
     */
    fun viewSelectedRemote() {
        val state = _state.value
        val entry = state.selectedRemoteItems().singleOrNull()
        // Entry is null when zero or several items are selected, so the banner checks the count to
        // tell the two cases apart.
        if (entry == null || entry.directory || session == null) {
            update {
                it.copy(
                    banner = if (state.selectedRemoteItems().size > 1) {
                        "Select a single file to view."
                    } else {
                        "Select a server file to view."
                    },
                )
            }
            return
        }
        // Uses the size from the listing, so oversized files are refused before any bytes are
        // downloaded.
        if (entry.size > PREVIEW_LIMIT_BYTES) {
            update {
                it.copy(banner = entry.name + " is too large to view here.")
            }
            return
        }
        scope.launch(io) {
            try {
                val bytes = ByteArrayOutputStream()
                withRemote { it.download(entry.path, bytes, TransferListener.NOOP) }
                showPreview(entry.name, bytes.toByteArray())
            } catch (error: Exception) {
                update { it.copy(banner = UserFacing.describe(error)) }
            }
        }
    }

    fun dismissPreview() = update {
        it.copy(previewName = null, previewText = null)
    }

    private fun showPreview(name: String, bytes: ByteArray) {
        // A zero byte marks the content as binary.
        if (bytes.any { it == 0.toByte() }) {
            update {
                it.copy(banner = "$name is not a text file.")
            }
            return
        }
        // take counts characters, not bytes, so this still caps the text if the download is longer
        // than the listed size.
        val text = String(bytes, Charsets.UTF_8)
        update {
            it.copy(
                previewName = name,
                previewText = text.take(PREVIEW_LIMIT_BYTES),
            )
        }
    }

    fun homeRemote() {
        _state.value.connected?.home?.let(::openRemote)
    }

    fun refreshRemote(announce: Boolean = true) {
        val path = _state.value.remotePath ?: return
        val currentSession = session
        if (currentSession == null) {
            update {
                it.copy(
                    remoteMessage =
                        "Connect to a server to see its files. Nothing is uploaded " +
                            "or downloaded until you tap a transfer button.",
                )
            }
            return
        }
        // Captured before launching so a failed listing puts back what was shown before.
        val previousItems = _state.value.remoteItems
        scope.launch(io) {
            update { it.copy(loadingRemote = true, remoteMessage = null) }
            try {
                val items = withRemote { remoteSession -> remoteSession.list(path) }
                update { state ->
                    val pathSet = items.map { it.path }.toSet()
                    val pruned = PaneSelection.prune(state.remoteSelectionPaths, pathSet)
                    val sel = state.remoteSelectionPath?.takeIf(pathSet::contains)
                    state.copy(
                        loadingRemote = false,
                        remotePath = path,
                        remoteItems = items,
                        remoteSelectionPath = sel,
                        remoteSelectionPaths = pruned,
                        banner = if (announce) "Directory listing of $path successful." else state.banner,
                    )
                }
            } catch (error: Exception) {
                update { state ->
                    state.copy(
                        loadingRemote = false,
                        remotePath = path,
                        remoteItems = previousItems,
                        remoteMessage = UserFacing.describe(error),
                        banner = UserFacing.describe(error),
                    )
                }
            }
        }
    }

    fun upload() {
        val state = _state.value
        val summary = TransferPolicy.summarize(state.toTransferContext())
        val selected = state.selectedLocalItems()
        val destination = state.remotePath
        if (!summary.canUpload || selected.isEmpty() || destination == null) {
            update { it.copy(banner = summary.uploadHint) }
            return
        }

        launchTransfer { beginUploadQueue(selected, destination) }
    }

    fun download() {
        val state = _state.value
        val summary = TransferPolicy.summarize(state.toTransferContext())
        val selected = state.selectedRemoteItems()
        val directory = state.localStack.lastOrNull()
        if (!summary.canDownload || selected.isEmpty() || directory == null) {
            update { it.copy(banner = summary.downloadHint) }
            return
        }

        launchTransfer { beginDownloadQueue(selected, directory.id) }
    }

    fun confirmOverwrite() {
        val prompt = _state.value.overwrite ?: return
        // Cleared before launching so a second tap finds no prompt and returns early.
        update { it.copy(overwrite = null) }
        launchTransfer { confirmOverwriteTransfer(prompt, this) }
    }

    /**
     * Declines the overwrite, leaving the destination untouched, and — for a
     * queued transfer — moves on to the next queued item.
     */
    fun declineOverwrite() {
        val prompt = _state.value.overwrite
        queueSkipped += 1
        update { it.copy(overwrite = null) }
        // An empty queue with nothing completed or failed means this was a single transfer, so the
        // counters reset and no queue run follows.
        if (transferQueue.isEmpty() && queueCompleted == 0 && queueFailed == 0) {
            resetQueueCounters()
            update {
                it.copy(banner = "The destination file was left unchanged.")
            }
            return
        }
        launchTransfer { runTransferQueue() }
    }

    fun cancelTransfer() {
        // Set before the job is cancelled so a running transfer can observe the request.
        cancelRequested.set(true)
        // Read now so the close targets the session in use when cancel was tapped, even if it is
        // replaced later.
        val connectionToClose = session
        scope.launch(io) { cancelTransferSession(connectionToClose) }
        transferJob?.cancel()
        resetQueueCounters()
    }

}
