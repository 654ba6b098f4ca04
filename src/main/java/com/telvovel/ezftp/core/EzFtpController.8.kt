package com.telvovel.ezftp.core

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Owns the app state flow and runs the file, bookmark and transfer actions. */
class EzFtpController(
    val local: LocalGateway,
    val hostKeyInteraction: HostKeyInteraction,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
) {
    companion object

    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    private val sessionPasswords = HashMap<String, CharArray>()
    private var transferJob: Job? = null
    private val cancelRequested = AtomicBoolean(false)

    // Pending transfer work and its progress counters.
    private val transferQueue = ArrayDeque<PendingTransfer>()
    private var queueCompleted = 0
    private var queueFailed = 0
    private var queueSkipped = 0
    private val queueFailedNames = mutableListOf<String>()
    private var queueFileTotal = 0
    private var queueKind: OverwriteKind? = null
    private var queueSingleName: String? = null
    private var stagedHtml: ByteArray? = null
    private var stagedZip: ByteArray? = null
    private var unzipSource: Path? = null
    private var pendingUnzip: PendingUnzip? = null

    fun confirmZip() {
        // Clearing the staged bytes before extracting makes a second confirm do nothing. A failed
        // import does not restore them, so the user must stage the ZIP again.
        val bytes = stagedZip ?: return
        stagedZip = null
        update { it.copy(confirmation = null) }
        try {
            val paths = local.extractZipToImports(bytes)
            // If the lookup throws or finds nothing, fall back to the first non-directory entry
            // whose name passes ImportLimits.isIndexHtml. If both find nothing, the folder opens
            // with no selection.
            val indexHtml = runCatching { local.findByName("imports:", "index.html") }.getOrNull()
                ?: local.list("imports:").firstOrNull { ImportLimits.isIndexHtml(it.name) && !it.directory }
            showFolder("imports:", "Imported files", indexHtml?.id)
            update {
                it.copy(
                    info = "Imported ${paths.size} files into Imported files. Nothing was uploaded.",
                )
            }
        } catch (e: Exception) {
            update { it.copy(info = UserFacing.describe(e)) }
        }
    }

    fun declineZip() {
        stagedZip = null
        update { it.copy(confirmation = null, info = "The ZIP was not imported.") }
    }

    fun addBookmark(uri: String, label: String) {
        local.addBookmark(uri, label)
        reloadBookmarks()
        runCatching { local.directoryIdForBookmark(uri) }
            .onSuccess { openLocal(it, label) }
            .onFailure { error -> update { it.copy(info = UserFacing.describe(error)) } }
    }

    fun removeBookmark(uri: String) {
        local.removeBookmark(uri)
        reloadBookmarks()
        // If any open folder in the stack came from this bookmark, go back to phone home so the
        // browser does not stay inside it.
        if (_state.value.localStack.any { it.id.contains(uri) || it.id == uri }) openPhoneHome()
        update { it.copy(info = "Forgot that folder. The files themselves were not deleted.") }
    }

    /** Teardown: end the session, zero every cached secret, drop staging. */
    fun close() {
        stopKeepalive()
        // Set the flag before cancelling the job so its finally block sees the cancel and keeps
        // the progress view open.
        cancelRequested.set(true)
        transferJob?.cancel()
        hostKeyInteraction.answer(false)
        replaceSession(null)
        // Overwrite each cached password with zeros before dropping it, so the characters do not
        // stay in the arrays after the map is cleared.
        sessionPasswords.values.forEach { it.fill('\u0000') }
        sessionPasswords.clear()
        stagedHtml = null
        stagedZip = null
        unzipSource = null
        pendingUnzip = null
    }

    /** Write index.html into Imported files and select it; does not upload. */
    private fun writeHtml(bytes: ByteArray) {
        local.writeBytes("imports:", "index.html", bytes)
        val written = runCatching { local.findByName("imports:", "index.html") }.getOrNull()
        showFolder("imports:", "Imported files", written?.id)
        update { it.copy(screen = Screen.Browser, info = "index.html is in Imported files and selected. Open a server folder and tap Upload when you want to send it. Nothing is sent yet.") }
    }

    // ---- Transfers ----

    private fun launchTransfer(block: suspend () -> Unit) {
        transferJob = scope.launch(io) {
            update {
                it.copy(
                    progress = TransferProgress(),
                    isTransferRunning = true,
                    canCancelTransfer = true,
                    cancelConfirmation = null,
                    continueFailureConfirmation = null,
                    info = null,
                    error = null,
                )
            }
            try {
                block()
                // This covers a block that returns normally after a cancel was requested. A
                // coroutine cancellation skips this and goes straight to finally.
                if (cancelRequested.get()) {
                    update { it.copy(info = "Transfer cancelled.", progress = null, pendingOverwrite = null, isTransferRunning = false, error = null) }
                }
            } finally {
                // This is true only when a cancel was requested, not when block threw.
                val failed = cancelRequested.get()
                update {
                    // A clean full success empties transferQueue; anything that bailed out early
                    // (work left over, a partial failure, a cancel) keeps the progress view open.
                    val queueDrainedClean = transferQueue.isEmpty() && !failed && queueFailed == 0
                    it.copy(
                        progress = null,
                        pendingOverwrite = null,
                        isTransferRunning = false,
                        canCancelTransfer = false,
                        cancelConfirmation = null,
                        showTransferProgress = failed || !queueDrainedClean || it.showTransferProgress,
                    )
                }
            }
        }
    }

    /** Zero the queue and its counters before a fresh queue is built. */
    private fun resetQueueCounters() {
        transferQueue.clear()
        queueCompleted = 0
        queueFailed = 0
        queueSkipped = 0
        queueFailedNames.clear()
        queueFileTotal = 0
        queueKind = null
        queueSingleName = null
    }

    /**
     * This is the 1-based position of the next item. For example, 2 completed, 1 failed and 0
     * skipped gives 4.
     */
    private fun queueIndex(): Int = (queueCompleted + queueFailed + queueSkipped + 1).coerceAtLeast(1)

    /** Flatten [selected] into a folder-first manifest and run the queue processor. */
    private suspend fun beginUploadQueue(selected: List<ListedFile>, remoteDir: String) {
        resetQueueCounters()
        queueKind = OverwriteKind.UPLOAD
        // A folder that cannot be listed adds no children instead of failing the whole plan.
        val planned = TransferPlanner.flatten(
            selected,
            { it.id },
            { it.name },
            { it.directory },
            { it.size },
            { source ->
                runCatching { local.list(source.id).sortedForDisplay() }.getOrDefault(emptyList())
            },
        )
        // Only files count toward the total. Directory entries become mkdir steps.
        queueFileTotal = planned.count { !it.directory }
        // Use the file's name when exactly one file is planned, otherwise the name of a lone
        // selected item such as a single folder, and otherwise null.
        queueSingleName = planned.singleOrNull { !it.directory }?.name ?: selected.singleOrNull()?.name
        for (entry in planned) {
            val dir = if (entry.relativeDir.isEmpty()) remoteDir else RemotePaths.join(remoteDir, entry.relativeDir)
            if (entry.directory) {
                transferQueue.addLast(PendingTransfer.RemoteMkdir(RemotePaths.join(dir, entry.name), entry.name))
            } else {
                transferQueue.addLast(PendingTransfer.UploadFile(entry.sourceId, entry.name, entry.size, RemotePaths.join(dir, entry.name), dir))
            }
        }
        // The queue is empty only when the plan had no entries at all, because an empty folder
        // still adds a mkdir step.
        if (transferQueue.isEmpty()) {
            update { it.copy(info = "Nothing to upload.") }
            return
        }
        runTransferQueue()
    }

}
