package com.telvovel.ezftp.core

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class EzFtpController {

    @Volatile private var session: RemoteSession? = null

    /** Checked by the queue loop between transfers. */
    private val cancelRequested = AtomicBoolean(false)
    private val transferQueue = ArrayDeque<PendingTransfer>()
    private val queueFailedNames = mutableListOf<String>()
    private var queueCompleted = 0
    private var queueFailed = 0
    private var queueSkipped = 0
    private var queueFileTotal = 0
    private var queueSingleName: String? = null
    private var queueKind: OverwriteKind? = null

    private suspend fun beginDownloadQueue(selected: List<RemoteEntry>, directoryId: String) {
        resetQueueCounters()
        queueKind = OverwriteKind.DOWNLOAD
        val flat = TransferPlanner.flatten(
            roots = selected,
            pathOf = RemoteEntry::path,
            nameOf = RemoteEntry::name,
            isDirectory = RemoteEntry::directory,
            sizeOf = RemoteEntry::size,
        ) { entry ->
            runCatching { withRemote { s -> s.list(entry.path) }.sortedForDisplay() }
                .getOrElse { emptyList() }
        }
        // Only files count towards the total. For example, a folder holding two files gives 2.
        queueFileTotal = flat.count { !it.directory }
        // This is the only file's name if exactly one file was found, otherwise the sole selected
        // root's name, otherwise null.
        queueSingleName = flat.singleOrNull { !it.directory }?.name ?: selected.singleOrNull()?.name
        flat.forEach { node ->
            if (node.directory) {
                transferQueue.addLast(PendingTransfer.LocalMkdir(node.relativeDir, node.name))
            } else {
                transferQueue.addLast(
                    PendingTransfer.DownloadFile(node.sourceId, node.name, node.size, node.relativeDir),
                )
            }
        }
        // The counters and queueKind are already set at this point, so this early return leaves no
        // transfer running.
        if (transferQueue.isEmpty()) {
            update { it.copy(statusMessage = "Nothing to download.") }
            return
        }
        runTransferQueue()
    }

    private suspend fun runTransferQueue() {
        while (transferQueue.isNotEmpty()) {
            // Coroutine cancellation throws here, before the cooperative cancelRequested check
            // runs.
            currentCoroutineContext().ensureActive()
            // Stop the whole queue once cancelled.
            if (cancelRequested.get()) {
                update {
                    it.copy(
                        transferProgress = null,
                        statusMessage = "Transfer cancelled. A partial file may remain in the destination.",
                    )
                }
                resetQueueCounters()
                return
            }
            when (val pending = transferQueue.removeFirst()) {
                is PendingTransfer.RemoteMkdir -> {
                    try {
                        val existing = withRemote { it.stat(pending.path) }
                        if (existing == null) {
                            withRemote { it.mkdir(pending.path) }
                        } else if (!existing.directory) {
                            queueFailed++
                            queueFailedNames.add(Copy.destinationIsFolder(pending.name))
                        }
                        // Already a directory — nothing to do.
                    } catch (cancelled: CancellationException) {
                        update {
                            it.copy(
                                transferProgress = null,
                                statusMessage = Copy.cancelled(pending.name),
                            )
                        }
                        resetQueueCounters()
                        dropIfDead()
                        throw cancelled
                    } catch (throwable: Exception) {
                        queueFailed++
                        queueFailedNames.add("${pending.name}: ${UserFacing.describe(throwable)}")
                        dropIfDead()
                    }
                }

                is PendingTransfer.LocalMkdir -> {
                    try {
                        resolveLocalDirectory(pending.relativeDir, create = true)
                    } catch (cancelled: CancellationException) {
                        update {
                            it.copy(
                                transferProgress = null,
                                statusMessage = Copy.cancelled(pending.name),
                            )
                        }
                        resetQueueCounters()
                        throw cancelled
                    } catch (throwable: Exception) {
                        queueFailed++
                        queueFailedNames.add("${pending.name}: ${UserFacing.describe(throwable)}")
                    }
                }

                is PendingTransfer.UploadFile -> {
                    // A true result ends this run without calling finishQueue, so later items stay
                    // in transferQueue and the counters are not reset here.
                    if (startUpload(pending.fileId, pending.name, pending.size, pending.destDir)) return
                }

                is PendingTransfer.DownloadFile -> {
                    // Create the matching local directory on demand.
                    val localDir = try {
                        resolveLocalDirectory(pending.relativeDir, create = true)
                    } catch (throwable: Exception) {
                        // The file counts as failed and the loop moves on to the next queued item.
                        queueFailed++
                        queueFailedNames.add("${pending.name}: ${UserFacing.describe(throwable)}")
                        continue
                    }
                    // As with uploads, a true result leaves the remaining items queued and skips
                    // the summary.
                    if (startDownloadFile(pending.remotePath, pending.name, pending.size, localDir)) return
                }
            }
        }
        finishQueue()
    }

    private fun finishQueue() {
        // A queue whose kind was never set is summarised as an upload.
        val kind = queueKind ?: OverwriteKind.UPLOAD
        val outcome = QueueOutcome(
            completed = queueCompleted,
            failed = queueFailed,
            skipped = queueSkipped,
            failedNames = queueFailedNames.toList(),
            kind = kind,
            singleName = queueSingleName,
        )
        // Skipped items do not block clearing the selection. Only failures do.
        val allSucceeded = queueFailed == 0
        val message = TransferQueue.summarize(outcome)
        val clearLocal = allSucceeded && kind == OverwriteKind.UPLOAD
        val clearRemote = allSucceeded && kind == OverwriteKind.DOWNLOAD
        update {
            it.copy(
                // The source selection is cleared on full success.
                localSelectionId = if (clearLocal) null else it.localSelectionId,
                localSelectionIds = if (clearLocal) emptySet() else it.localSelectionIds,
                remoteSelectionPath = if (clearRemote) null else it.remoteSelectionPath,
                remoteSelectionPaths = if (clearRemote) emptySet() else it.remoteSelectionPaths,
                transferProgress = null,
                overwritePrompt = null,
                statusMessage = message,
            )
        }
        resetQueueCounters()
        // Refresh the destination side so the new files show up.
        if (kind == OverwriteKind.UPLOAD) refreshRemote(announce = false)
        if (kind == OverwriteKind.DOWNLOAD) refreshLocal()
    }

    companion object

}
