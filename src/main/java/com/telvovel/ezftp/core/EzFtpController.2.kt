package com.telvovel.ezftp.core

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Local folder navigation: opening, stepping up, refreshing and showing folders,
// with the helpers that probe and validate them.
class EzFtpController(
    private val _state: MutableStateFlow<AppState>,
    val state: StateFlow<AppState>,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val local: LocalGateway,
) {
    companion object

    fun homeLocal() {
        val root = runCatching { local.storageRoot() }.getOrNull()
        when {
            root != null -> showFolder(root.id, root.label)
            else -> {
                val start = runCatching { local.preferredStart() }.getOrNull()
                when {
                    start != null -> showFolder(start.id, start.label)
                    else -> openPhoneHome()
                }
            }
        }
    }

    fun reloadLocalRoot() {
        when {
            _state.value.localStack.isEmpty() -> restoreLocalRoot()
            else -> refreshLocal()
        }
    }

    private fun restoreLocalRoot() {
        refreshPlaces()
        val start = runCatching { local.preferredStart() }.getOrNull() ?: return
        showOnly(start.id, start.label)
    }

    private fun refreshPlaces() {
        update { st ->
            val fresh = runCatching { local.placesForMenu() }.getOrNull()
                ?: st.localPlaces
            st.copy(localPlaces = fresh)
        }
    }

    private fun markStorageAccessNeeded(
        error: FolderAccessNeededException,
        previousStack: List<LocalFrame>? = null,
    ) {
        val text = Copy.noFolderAccess(error.label)
        update {
            it.copy(
                localStack = previousStack ?: it.localStack,
                localLoading = false,
                localError = text,
                error = text,
                storageAccessNeeded = true,
                storageAccessPrompt = true,
                storageAccessLabel = error.label,
            )
        }
    }

    fun openLocal(id: String, label: String) {
        val pushed = _state.value.localStack + LocalFrame(id, label)
        scope.launch(io) { probeAndShow(pushed) }
    }

    fun showOnly(id: String, label: String) = showFolder(id, label)

    private fun showFolder(id: String, label: String, selectionId: String? = null, highlights: Set<String> = emptySet()) {
        scope.launch(io) {
            probeAndShow(listOf(LocalFrame(id, label)), selectionId, highlights)
        }
    }

    private suspend fun probeAndShow(
        stack: List<LocalFrame>,
        selectionId: String? = null,
        highlights: Set<String> = emptySet(),
    ) {
        if (stack.isEmpty()) return
        val target = stack.last()
        val previous = _state.value.localStack
        update { it.copy(localLoading = true, localError = null) }
        try {
            rejectIfBlocked(target.id)
            val files = local.list(target.id).sortedForDisplay()
            runCatching { local.noteVisit(target.id, target.label) }
            update {
                it.copy(
                    screen = Screen.Browser,
                    localStack = stack,
                    localFiles = files,
                    localLoading = false,
                    localError = null,
                    localSelectionId = selectionId,
                    localSelectionIds = if (selectionId == null) emptySet() else setOf(selectionId),
                    localHighlightIds = highlights,
                    storageAccessNeeded = false,
                    storageAccessPrompt = false,
                    storageAccessLabel = null,
                    localPlaces = runCatching { local.placesForMenu() }.getOrNull() ?: it.localPlaces,
                )
            }
        } catch (b: FolderBlockedException) {
            update {
                it.copy(
                    localStack = previous,
                    localLoading = false,
                    error = "Android blocks apps from this folder",
                )
            }
        } catch (e: FolderAccessNeededException) {
            markStorageAccessNeeded(e, previousStack = previous)
        } catch (e: Exception) {
            update {
                it.copy(
                    localStack = previous,
                    localLoading = false,
                    error = UserFacing.describe(e),
                )
            }
        }
    }

    private fun rejectIfBlocked(id: String) {
        if (!LocalIds.isAbs(id)) return
        if (StorageAliases.isBlocked(LocalIds.absPath(id))) throw FolderBlockedException()
    }

    private fun parentFrame(frame: LocalFrame): LocalFrame? {
        if (LocalIds.isAbs(frame.id)) {
            val parent = LocalLocations.parent(LocalIds.absPath(frame.id)) ?: return null
            if (StorageAliases.isBlocked(parent)) {
                val skip = LocalIds.abs(parent)
                return parentFrame(LocalFrame(skip, LocalLocations.name(parent)))
            }
            val root = runCatching { local.storageRoot() }.getOrNull()?.let {
                LocalIds.absPath(it.id)
            }
            val label =
                when {
                    root != null && parent.trimEnd(*charArrayOf()) == root.trimEnd(*charArrayOf()) -> "Internal storage"
                    else -> LocalLocations.name(parent)
                }
            return LocalFrame(LocalIds.abs(parent), label)
        }
        return _state.value.localStack.dropLast(1).lastOrNull()
    }

    fun upLocal() {
        val top = _state.value.localStack.lastOrNull()
        when {
            top != null && LocalIds.isAbs(top.id) -> {
                val parent = LocalLocations.parent(LocalIds.absPath(top.id))
                when {
                    parent == null -> update { it.copy(error = "Already at the top.") }
                    else -> showOnly(LocalIds.abs(parent), LocalLocations.name(parent))
                }
            }
            else -> {
                val stack = _state.value.localStack
                when {
                    stack.size <= 1 -> update {
                        it.copy(
                            error = "Already at the top of this folder. Grant all-files access to browse the rest of the phone.",
                        )
                    }
                    else -> {
                        update {
                            it.copy(
                                localStack = stack.dropLast(1),
                                localError = null,
                                localSelectionId = null,
                                localSelectionIds = emptySet(),
                            )
                        }
                        refreshLocal()
                    }
                }
            }
        }
    }

    fun canStepUpLocal(): Boolean {
        val top = _state.value.localStack.lastOrNull() ?: return false
        return when {
            LocalIds.isAbs(top.id) -> LocalLocations.parent(LocalIds.absPath(top.id)) != null
            else -> _state.value.localStack.size > 1
        }
    }

    fun canStepUpRemote(): Boolean =
        RemotePaths.parent(_state.value.remotePath ?: return false) != null

    fun refreshLocal() {
        val frame = _state.value.localStack.lastOrNull() ?: return
        scope.launch(io) {
            update { it.copy(localLoading = true, localError = null) }
            try {
                rejectIfBlocked(frame.id)
                val files = local.list(frame.id).sortedForDisplay()
                update { st ->
                    val visible = files.map { it.id }.toSet()
                    st.copy(
                        localFiles = files,
                        localLoading = false,
                        localError = null,
                        localSelectionId = st.localSelectionId?.takeIf { it in visible },
                        localSelectionIds = PaneSelection.prune(st.localSelectionIds, visible),
                        localHighlightIds = emptySet(),
                    )
                }
            } catch (b: FolderBlockedException) {
                update { it.copy(localLoading = false, error = "Android blocks apps from this folder") }
                parentFrame(frame)?.let { probeAndShow(listOf(LocalFrame(it.id, it.label))) }
            } catch (e: FolderAccessNeededException) {
                markStorageAccessNeeded(e)
                update { it.copy(localFiles = emptyList()) }
            } catch (e: Exception) {
                val message = UserFacing.describe(e)
                update { it.copy(localFiles = emptyList(), localLoading = false, localError = message, error = message) }
            }
        }
    }

}
