package com.telvovel.ezftp.core

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow

class EzFtpController(
    internal val local: LocalGateway,
) {
    private var queueCompleted = 0
    private var queueFailed = 0
    private var queueFileTotal = 0

    @Volatile
    private var session: RemoteSession? = null

    private val _state = MutableStateFlow(AppState())

    private val cancelRequested = AtomicBoolean(false)
    private val queueFailedNames = mutableListOf<String>()

    /** Resolves [relativeDir] below the open phone folder, creating missing folders
     *  when [create] is set, and returns the id of the folder it ends in. */
    private suspend fun resolveLocalDirectory(relativeDir: String, create: Boolean): String {
        // The walk starts at the top of the phone folder stack; with nothing open it fails before
        // touching storage.
        var parent = _state.value.localStack.lastOrNull()?.id
            ?: throw IOException("Open a phone folder first.")
        if (relativeDir.isBlank()) return parent
        // Empty segments are dropped, so "a//b/" and "/a/b" both walk the same two folders, "a"
        // then "b".
        for (segment in relativeDir.split('/').filter { it.isNotBlank() }) {
            val existing = local.findByName(parent, segment)
            parent = when {
                existing == null && create -> local.makeChildDirectory(parent, segment)
                // A file named like a path segment stops the walk, even when create is set.
                existing != null && !existing.directory -> throw IOException(Copy.destinationIsFolder(segment))
                existing != null -> existing.id
                else -> throw IOException("Could not open $segment.")
            }
        }
        return parent
    }

    /** Uploads one file, stopping to ask about overwrite if the server already has
     *  the name. Returns true when it parked an [OverwriteRequest], false when the
     *  file was written or an error has been recorded. */
    private suspend fun startUpload(
        fileId: String,
        name: String,
        size: Long,
        remoteDir: String,
    ): Boolean {
        // Unsafe names fail the item before any server call is made.
        if (!SafeNames.isSafe(name)) {
            queueFailed += 1
            queueFailedNames.add("The phone file name $name cannot be used on the server.")
            return false
        }
        val remotePath = RemotePaths.join(remoteDir, name)
        // A failed lookup on the server fails the item instead of uploading blindly over an
        // unknown state.
        val existing = try {
            withRemote { it.stat(remotePath) }
        } catch (e: Exception) {
            queueFailed += 1
            queueFailedNames.add("$name: ${UserFacing.describe(e)}")
            dropIfDead()
            return false
        }
        // A folder at the destination can't be overwritten by a file, so fail the
        // item with a reason that names the cause.
        if (existing != null && existing.directory) {
            queueFailed += 1
            queueFailedNames.add(Copy.destinationIsFolder(name))
            return false
        }
        if (existing != null) {
            update {
                it.copy(
                    overwrite = OverwriteRequest(
                        kind = OverwriteKind.UPLOAD,
                        fileName = name,
                        existingSize = existing.size,
                        incomingSize = size,
                        destinationLabel = remoteDir,
                        uploadId = fileId,
                        remotePath = remotePath,
                    ),
                )
            }
            // True means an overwrite answer is pending; nothing has been written yet.
            return true
        }
        writeUpload(fileId, name, size, remotePath)
        return false
    }

    /** Uploads one phone file to [remotePath] and refreshes the remote listing when
     *  that folder is the one shown. */
    internal suspend fun writeUpload(fileId: String, name: String, size: Long, remotePath: String) {
        // Without a session the item fails and no transfer state is shown.
        if (session == null) {
            queueFailed += 1
            queueFailedNames.add("$name: Not connected.")
            return
        }
        // Clear any cancel left over from an earlier item so it cannot stop this one; it is
        // cleared before the transfer state is published.
        cancelRequested.set(false)
        update { it.copy(transfer = currentTransfer(OverwriteKind.UPLOAD, name, 0, size)) }
        try {
            coroutineContext.ensureActive() // stop before writing if already cancelled
            // A path with no parent is listed from the root "/".
            val parent = RemotePaths.parent(remotePath) ?: "/"
            // The listing is read in the same remote call as the upload, so it already includes
            // the new file.
            val listing = withRemote { current ->
                local.open(fileId).use { stream -> current.upload(remotePath, stream, size, progress(name, size)) }
                current.list(parent)
            }
            // Counted only after both the upload and the re-list succeed, so a failed listing
            // records the item as failed even though the file may already be on the server.
            queueCompleted += 1
            // Only replace the remote listing if the pane still shows this folder.
            update {
                if (it.remotePath == parent) it.copy(remote = listing, transfer = null)
                else it.copy(transfer = null)
            }
        } catch (e: CancellationException) {
            // Cancellation counts no failure: record the per-item notice, reset the
            // queue counters and rethrow.
            update { it.copy(transfer = null, error = Copy.cancelled(name)) }
            resetQueueCounters()
            dropIfDead()
            throw e
        } catch (e: Exception) {
            queueFailed += 1
            queueFailedNames.add("$name: ${UserFacing.describe(e)}")
            update { it.copy(transfer = null) }
            dropIfDead()
        }
    }

    /**
     * Downloads one server file into directoryId, or parks an OverwriteRequest if a file already
     * has that name. Returns true only when a request was parked.
     */
    private suspend fun startDownloadFile(
        remotePath: String,
        name: String,
        size: Long,
        directoryId: String,
    ): Boolean =
        if (!SafeNames.isSafe(name)) {
            queueFailed += 1
            queueFailedNames.add("This server file name $name cannot be saved on the phone.")
            false
        } else {
            // Only directoryId is searched, not the folder on display.
            val existing = local.findByName(directoryId, name)
            when {
                // A same-named folder at the target can't be overwritten by a file,
                // so fail the item with a reason naming the cause.
                existing != null && existing.directory -> {
                    queueFailed += 1
                    queueFailedNames.add(Copy.destinationIsFolder(name))
                    false
                }
                existing != null -> {
                    update {
                        it.copy(
                            overwrite = OverwriteRequest(
                                kind = OverwriteKind.DOWNLOAD,
                                fileName = name,
                                existingSize = existing.size,
                                incomingSize = size,
                                destinationLabel = _state.value.localStack.lastOrNull()?.label
                                    ?: "the phone folder",
                                remotePath = remotePath,
                                downloadDirectoryId = directoryId,
                            ),
                        )
                    }
                    true
                }
                else -> {
                    writeDownload(remotePath, name, size, directoryId)
                    false
                }
            }
        }

    /**
     * Downloads one server file into directoryId and refreshes the phone listing that is shown.
     */
    internal suspend fun writeDownload(remotePath: String, name: String, size: Long, directoryId: String) {
        if (session == null) {
            queueFailed += 1
            queueFailedNames.add("$name: Not connected.")
            return
        }
        cancelRequested.set(false)
        update { it.copy(transfer = currentTransfer(OverwriteKind.DOWNLOAD, name, 0, size)) }
        try {
            coroutineContext.ensureActive() // stop before writing if already cancelled
            withRemote { current ->
                local.beginWrite(directoryId, name).use { sink ->
                    current.download(remotePath, sink, progress(name, size))
                }
            }
            // Refresh the folder currently shown, falling back to the one written to.
            val viewing = _state.value.localStack.lastOrNull()?.id ?: directoryId
            val listing = local.list(viewing).sortedForDisplay()
            // As with uploads, the item counts as completed only once the shown folder has been
            // re-listed.
            queueCompleted += 1
            update { it.copy(localEntries = listing, transfer = null) }
        } catch (e: CancellationException) {
            update { it.copy(transfer = null, error = Copy.cancelled(name)) }
            resetQueueCounters()
            dropIfDead()
            throw e
        } catch (e: Exception) {
            queueFailed += 1
            queueFailedNames.add("$name: ${UserFacing.describe(e)}")
            update { it.copy(transfer = null) }
            dropIfDead()
        }
    }

    /**
     * The total is raised to at least 1, so a transfer started outside a queue shows as 1 of 1
     * instead of a total of 0.
     */
    private fun currentTransfer(kind: OverwriteKind, name: String, done: Long, total: Long): ActiveTransfer =
        ActiveTransfer(kind, name, done, total, queueIndex(), queueFileTotal.coerceAtLeast(1))

}
