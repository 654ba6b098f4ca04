package com.telvovel.ezftp.core

import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EzFtpController(
    private val local: LocalGateway,
    private val remoteFactory: RemoteSessionFactory,
    private val store: SavedServerStore,
    private val profilePasswordStore: ProfilePasswordStore,
    private val historyStore: ConnectionHistoryStore,
    private val localRoot: String,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
) {
    private val _state = MutableStateFlow(
        AppState(
            localPath = localRoot,
            localDisplayPath = local.displayPath(localRoot),
            localVolumes = local.volumes(),
        ),
    )
    val state: StateFlow<AppState> = _state.asStateFlow()
    private val gate = Mutex()

    /**
     * Volatile because it is read on the caller's thread in openRemote and written from coroutines
     * on io.
     */
    @Volatile private var session: RemoteSession? = null

    companion object

    /**
     * Directories are opened; files only toggle selection.
     */
    fun activateLocal(file: ListedFile) = if (file.directory) openLocal(file.id, file.name) else toggleLocalSelection(file.id)
    fun longPressLocal(file: ListedFile) = toggleLocalSelection(file.id)

    fun toggleLocalSelection(id: String) = update {
        val next = PaneSelection.toggle(it.localSelectionIds, id)
        it.copy(
            localSelectionIds = next,
            localSelectionId = PaneSelection.primaryAfterToggle(next, id, it.localSelectionId),
            localMarkedIds = emptySet(),
        )
    }

    fun selectAllLocal() = update {
        val selected = it.localItems.map { file -> SelectedItem(file.id, file.name, file.directory, file.size) }
        val next = PaneSelection.selectAllOrDeselectAll(it.localSelectionIds, selected)
        it.copy(
            localSelectionIds = next,
            localSelectionId = it.localSelectionId?.takeIf { id -> id in next } ?: next.firstOrNull(),
            localMarkedIds = emptySet(),
            banner = if (selected.isEmpty()) "Nothing to select." else it.banner,
        )
    }

    fun clearLocalSelection() = update {
        it.copy(localSelectionIds = emptySet(), localSelectionId = null, localMarkedIds = emptySet())
    }

    fun activateRemote(entry: RemoteEntry) = if (entry.directory) openRemote(entry.path) else toggleRemoteSelection(entry.path)
    fun longPressRemote(entry: RemoteEntry) = toggleRemoteSelection(entry.path)

    fun toggleRemoteSelection(path: String) = update {
        val next = PaneSelection.toggle(it.remoteSelectionPaths, path)
        it.copy(
            remoteSelectionPaths = next,
            remoteSelectionPath = PaneSelection.primaryAfterToggle(next, path, it.remoteSelectionPath),
        )
    }

    fun selectAllRemote() = update {
        val selected = it.remoteItems.map { entry -> SelectedItem(entry.path, entry.name, entry.directory, entry.size) }
        val next = PaneSelection.selectAllOrDeselectAll(it.remoteSelectionPaths, selected)
        it.copy(
            remoteSelectionPaths = next,
            remoteSelectionPath = it.remoteSelectionPath?.takeIf { path -> path in next } ?: next.firstOrNull(),
            banner = if (selected.isEmpty()) "Nothing to select." else it.banner,
        )
    }

    fun clearRemoteSelection() = update { it.copy(remoteSelectionPaths = emptySet(), remoteSelectionPath = null) }

    // --- Remote browsing -------------------------------------

    fun openRemote(path: String) {
        val target = RemotePaths.normalize(path)
        // Snapshot the current folder before launching, so a failed listing puts back what was on
        // screen when the request was made.
        val previousPath = _state.value.remotePath
        val previousItems = _state.value.remoteItems
        // Without a session no coroutine is launched and the listing stays as it is; only the
        // banner changes.
        if (session == null) {
            update {
                it.copy(
                    banner = "Connect to a server to see its files. Nothing is uploaded or downloaded until you tap a transfer button.",
                )
            }
            return
        }
        scope.launch(io) {
            update { it.copy(remoteLoading = true, lastIssue = null) }
            try {
                val items = withRemote { it.list(target) }
                // Failing to record the path as recent must not turn a successful listing into an
                // error.
                runCatching { local.noteRemotePath(target) }
                update {
                    it.copy(
                        remotePath = target,
                        remoteItems = items,
                        remoteSelectionPaths = emptySet(),
                        remoteSelectionPath = null,
                        recentRemote = local.recentRemotePaths(),
                        remoteLoading = false,
                        lastIssue = null,
                        banner = "Directory listing of $target successful.",
                    )
                }
            } catch (e: Exception) {
                // Keep showing the previous folder when the new listing fails.
                update {
                    it.copy(remoteLoading = false, remotePath = previousPath, remoteItems = previousItems, banner = UserFacing.describe(e))
                }
            }
        }
    }

    fun reconnect() {
        // Reconnect only applies after a connection was made; without one this is a no-op.
        if (_state.value.connected == null) return
        scope.launch(io) {
            update { it.copy(remoteLoading = true, lastIssue = null) }
            val reconnected = gate.withLock { restoreSession() }
            if (!reconnected) {
                update { it.copy(remoteLoading = false, banner = "Could not reconnect.") }
                return@launch
            }
            // With no known remote folder there is nothing to list, so only the loading flag is
            // cleared.
            val pathToList = _state.value.remotePath ?: run {
                update { it.copy(remoteLoading = false) }
                return@launch
            }
            try {
                // Runs under the gate like restoreSession, and a session that is null again by now
                // becomes an IOException that the catch below shows as a banner.
                val items = gate.withLock { session?.list(pathToList) ?: throw IOException("Not connected.") }
                update { it.copy(remoteLoading = false, remotePath = pathToList, remoteItems = items, banner = "Directory listing of $pathToList successful.") }
            } catch (e: Exception) {
                update { it.copy(remoteLoading = false, remotePath = pathToList, banner = UserFacing.describe(e)) }
            }
        }
    }

    fun upRemote() {
        val parent = _state.value.remotePath?.let(RemotePaths::parent)
        // At the server root parent gives null, so no listing is started.
        if (parent == null) {
            update { it.copy(banner = "Already at the top of the server.") }
            return
        }
        openRemote(parent)
    }

}
