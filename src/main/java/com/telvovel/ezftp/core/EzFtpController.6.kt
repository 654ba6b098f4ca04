package com.telvovel.ezftp.core

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class EzFtpController(
    private val local: LocalGateway,
) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; Main.immediate runs
     * updates at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val io = Dispatchers.IO
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state

    private var stagedHtml: ByteArray? = null // index.html held pending overwrite consent
    private var unzipSource: Path? = null
    private var pendingUnzip: PendingUnzip? = null

    fun stageHtml(name: String, bytes: ByteArray) {
        if (!ImportLimits.isIndexHtml(name)) {
            update { it.copy(error = Copy.importNameRejected(name)) }; return
        }
        // 5 MiB upper bound for an imported page
        if (bytes.size > 5 * 1024 * 1024) {
            update { it.copy(error = UserFacing.describe(ImportTooLargeException())) }; return
        }
        // Only an existing non-directory entry counts; a lookup failure or a folder of that name
        // leads to a direct write.
        val exists =
            runCatching { local.findByName("imports:", "index.html") }.getOrNull()?.directory == false
        // The bytes wait in stagedHtml until the user confirms or declines the overwrite.
        if (exists) { stagedHtml = bytes; update { it.copy(screen = Screen.Browser, confirmImport = true) } } else writeHtml(bytes)
    }

    fun confirmImportOverwrite() {
        // stagedHtml is cleared before writing, so a repeated confirm does nothing.
        val b = stagedHtml ?: return; stagedHtml = null; update { it.copy(confirmImport = false) }; writeHtml(b)
    }
    fun declineImportOverwrite() {
        stagedHtml = null; update { it.copy(confirmImport = false, error = "The destination file was left unchanged.") }
    }

    fun beginUnzip() {
        val selected = _state.value.localItems.find { it.id == _state.value.localSelectionId }
        // Case-insensitive, so "ARCHIVE.ZIP" is accepted.
        if (selected == null || selected.directory || !selected.name.endsWith(".zip", ignoreCase = true)) {
            update { it.copy(error = "Select a .zip file in the local list first.") }
            return
        }
        offerZip(selected.id, selected.name)
    }

    /**
     * Resolve the zip [fileId] to a local path and open the unzip chooser
     * at the current browse start.
     */
    fun offerZip(fileId: String, displayName: String) {
        scope.launch(io) {
            val zip = local.zipFile(fileId)
            if (zip == null) {
                update { it.copy(error = "Could not read ${displayName}.") }; return@launch
            }
            // Kept for confirmUnzipDestination, which does nothing while this is null.
            unzipSource = zip
            val start = browseStart()
            if (start == null) {
                update { it.copy(error = "Open a phone folder before unzipping.") }; return@launch
            }
            publishChooser(displayName, start.id, start.label, intoNewFolder = false)
        }
    }

    /** Descend into [id] in the unzip chooser, rejecting a forbidden folder. */
    fun unzipEnter(id: String, label: String) {
        // The chooser is read before launching, so the zip name and new-folder flag come from this
        // moment.
        val chooser = _state.value.unzipChooser ?: return
        scope.launch(io) {
            try {
                rejectIfBlocked(id)
                // The listing is discarded; it only has to throw if the folder cannot be read, so
                // the chooser never moves there.
                local.list(id) // readability probe
                publishChooser(chooser.zipName, id, label, chooser.intoNewFolder)
            } catch (e: FolderBlockedException) {
                update { it.copy(error = "Android blocks apps from this folder") }
            } catch (e: Exception) {
                update { it.copy(error = UserFacing.describe(e)) }
            }
        }
    }

    /** Navigate the unzip chooser up one level. */
    fun unzipUp() {
        val chooser = _state.value.unzipChooser ?: return
        val parent = parentFrame(LocalFrame(chooser.browseId, chooser.browseLabel))
        // A null parent means the chooser is already at the top.
        if (parent == null) {
            update { it.copy(error = "Already at the top.") }
            return
        }
        scope.launch(io) { publishChooser(chooser.zipName, parent.id, parent.label, chooser.intoNewFolder) }
    }

    /** Jump the unzip chooser to one of its shortcuts. */
    fun unzipJump(id: String) {
        val chooser = _state.value.unzipChooser ?: return
        val place = chooser.shortcuts.find { it.id == id } ?: return
        scope.launch(io) {
            try {
                rejectIfBlocked(place.id)
                // Unlike entering or going up, a jump resets the new-folder choice to off.
                publishChooser(chooser.zipName, place.id, place.label, intoNewFolder = false)
            } catch (e: FolderBlockedException) {
                update { it.copy(error = "Android blocks apps from this folder") }
            } catch (e: Exception) {
                update { it.copy(error = UserFacing.describe(e)) }
            }
        }
    }

    /** Toggle unzipping into a new folder under the chosen path. */
    fun unzipUseNamedFolder() {
        val chooser = _state.value.unzipChooser ?: return
        update { it.copy(unzipChooser = chooser.copy(intoNewFolder = !chooser.intoNewFolder)) }
    }

    /** Abandon the chooser: drop the unzip source and clear the pending unzip. */
    fun cancelUnzip() {
        // With both cleared, a later confirmUnzipDestination returns without unzipping.
        unzipSource = null
        pendingUnzip = null
        update {
            it.copy(
                unzipChooser = null,
                unzipConflict = null,
                unzipProgress = null,
                error = "Unzip cancelled.",
            )
        }
    }

    /** Start unzipping the chosen source into the unzip chooser's destination. */
    fun confirmUnzipDestination() {
        val chooser = _state.value.unzipChooser ?: return
        val source = unzipSource ?: return
        scope.launch(io) {
            runConfirmUnzipDestination(chooser, source)
        }
    }

    companion object

}
