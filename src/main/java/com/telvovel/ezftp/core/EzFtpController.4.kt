package com.telvovel.ezftp.core

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class EzFtpController(
    private val local: LocalGateway,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Read on the calling thread before work is launched on io, so writes made from other threads
     * must be visible here.
     */
    @Volatile
    private var session: RemoteSession? = null
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    fun jumpLocal(text: String) {
        // Captured before launching so the jump resolves against the folder shown at call time,
        // even if the stack changes meanwhile.
        val base = _state.value.localStack.lastOrNull()?.id
        scope.launch(io) {
            try {
                val entry = local.resolveLocalJump(base, text)
                if (entry == null) {
                    update { it.copy(message = "Could not open $text") }
                    return@launch
                }
                // A successful jump replaces the whole local stack with this one frame.
                probeAndShow(listOf(LocalFrame(entry.id, entry.label)))
            } catch (_: FolderBlockedException) {
                update { it.copy(message = "Android blocks apps from this folder") }
            } catch (e: FolderAccessNeededException) {
                markStorageAccessNeeded(e)
            } catch (e: Exception) {
                update { it.copy(message = UserFacing.describe(e)) }
            }
        }
    }

    fun mkdirLocal(name: String) {
        val parent = _state.value.localStack.lastOrNull()?.id ?: run {
            update { it.copy(message = "Open a phone folder before creating one.") }
            return
        }
        scope.launch(io) {
            try {
                local.mkdir(parent, name)
                update { it.copy(message = "Created $name") }
                refreshLocal()
            } catch (e: Exception) {
                update { it.copy(message = UserFacing.describe(e)) }
            }
        }
    }

    fun mkdirRemote(name: String) {
        val dir = _state.value.remotePath ?: run {
            update { it.copy(message = "Connect and open a server folder before creating one.") }
            return
        }
        session ?: run {
            update { it.copy(message = "Connect and open a server folder before creating one.") }
            return
        }
        scope.launch(io) {
            try {
                withRemote { it.mkdir(RemotePaths.join(dir, SafeNames.singleSegment(name))) }
                update { it.copy(message = "Created $name") }
                refreshRemote()
            } catch (e: Exception) {
                update { it.copy(message = UserFacing.describe(e)) }
            }
        }
    }

    fun deleteSelectedLocal() {
        val items = selectedLocalItems(_state.value)
        if (items.isEmpty()) {
            update { it.copy(message = "Select a file or folder first.") }
            return
        }
        scope.launch(io) {
            try {
                // Deletes run in order. If one fails, the earlier ones stay deleted, the refresh
                // is skipped and only the error message is shown.
                items.forEach { local.delete(it.id) }
                refreshLocal()
            } catch (e: Exception) {
                update { it.copy(message = UserFacing.describe(e)) }
            }
        }
    }

    fun deleteSelectedRemote() {
        val items = selectedRemoteItems(_state.value)
        val s = session
        if (items.isEmpty() || s == null) {
            update { it.copy(message = "Select a server file first.") }
            return
        }
        scope.launch(io) {
            try {
                // As with local delete, a failure part way through leaves earlier paths deleted
                // and skips the refresh.
                withRemote { remote -> items.forEach { remote.delete(it.path) } }
                refreshRemote()
            } catch (e: Exception) {
                update { it.copy(message = UserFacing.describe(e)) }
            }
        }
    }

    fun renameSelectedLocal(newName: String) {
        val items = selectedLocalItems(_state.value)
        if (items.size != 1) {
            update { it.copy(message = "Select a single file or folder to rename.") }
            return
        }
        val id = items.single().id
        scope.launch(io) {
            try {
                local.rename(id, newName)
                // Anchor and selection are cleared so they do not refer to the entry under its old
                // name.
                update { it.copy(localAnchor = null, selectedLocal = emptySet(), message = "Renamed to $newName") }
                refreshLocal()
            } catch (e: Exception) {
                update { it.copy(message = UserFacing.describe(e)) }
            }
        }
    }

    fun renameSelectedRemote(newName: String) {
        val items = selectedRemoteItems(_state.value)
        val dir = _state.value.remotePath
        val s = session
        if (items.size != 1 || dir == null || s == null) {
            // With one item selected but no folder or session, this returns without any message.
            if (items.size != 1) {
                update { it.copy(message = "Select a single file or folder to rename.") }
            }
            return
        }
        val path = items.single().path
        scope.launch(io) {
            try {
                withRemote { it.rename(path, RemotePaths.join(dir, SafeNames.singleSegment(newName))) }
                update { it.copy(message = "Renamed to $newName") }
                refreshRemote()
            } catch (e: Exception) {
                update { it.copy(message = UserFacing.describe(e)) }
            }
        }
    }

    fun viewSelectedLocal() {
        val items = selectedLocalItems(_state.value)
        val item = items.singleOrNull()
        if (item == null || item.directory) {
            // A single selected directory falls through to "Select a file to view."
            val msg = if (items.size > 1) "Select a single file to view." else "Select a file to view."
            update { it.copy(message = msg) }
            return
        }
        // Checked before opening because readBytes loads the whole file into memory. For example,
        // a 300,000-byte file is refused here.
        if (item.size > 256_000L) {
            update { it.copy(message = "${item.name} is too large to view here.") }
            return
        }
        scope.launch(io) {
            try {
                val bytes = local.open(item.id).use { it.readBytes() }
                showPreview(item.name, bytes)
            } catch (e: Exception) {
                update { it.copy(message = UserFacing.describe(e)) }
            }
        }
    }

}
