/*
 * Holds the single app state flow that the UI observes and turns each user action into a change of
 * that state, often after background work launched in the injected scope on the io dispatcher.
 * Remote work goes through withRemote, which holds the gate mutex around the current RemoteSession
 * and, on a recoverable drop, reconnects once with the cached session password and runs the block
 * again. Uploads and downloads flatten the selection into transferQueue as folder and file steps;
 * runTransferQueue drains it, returns early to wait on an overwrite question, and confirmOverwrite
 * or declineOverwrite resume it until finishQueue summarises the counters. Phone browsing keeps a
 * stack of LocalFrame entries, and the zip import, HTML import and unzip flows keep their data in
 * private fields until the person confirms. Every state write passes through update, which also
 * appends each new banner to the log.
 */
package com.telvovel.ezftp.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Owns the app state flow and runs the file, bookmark and transfer actions. */
class EzFtpController(
    private val profiles: ProfileStore,
    internal val passwords: PasswordStore,
    internal val local: LocalGateway,
    internal val sessions: SessionOpener,
    private val hostKeyStore: HostKeyStore,
    internal val hostKeyInteraction: HostKeyInteraction,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val keepAlive: Boolean = true,
) {
    companion object {
        /**
         * Largest local file size, in bytes, that viewSelectedLocal will read for a preview. It is
         * a Long, so it compares directly with the listed size of a file.
         */
        private const val VIEW_LIMIT = 256_000L

        /**
         * Largest listed remote size that viewSelectedRemote downloads for a preview. showPreview
         * also uses it as the most characters of decoded text it keeps.
         */
        private const val PREVIEW_LIMIT_BYTES = 256_000
    }

    /**
     * Only this class writes the state, and every write goes through update so that new banners
     * reach the log.
     */
    private val _state = MutableStateFlow(AppState())
    /**
     * Read-only view for the UI; collectors never see a state that skipped update.
     */
    val state: StateFlow<AppState> = _state.asStateFlow()

    /**
     * Volatile because coroutines on the io dispatcher swap the session while UI calls read it
     * without holding gate. replaceSession is the only place that assigns it, and it closes the
     * session being replaced.
     */
    @Volatile
    private var session: RemoteSession? = null

    // Serialises work on the remote session.
    private val gate = Mutex()

    // Session passwords live outside the serialisable AppState, in char arrays
    // that can be wiped.
    private val sessionPasswords = ConcurrentHashMap<String, CharArray>()
    /**
     * Zip bytes held between stageZip and confirmZip or declineZip. Both of those clear it, and
     * close clears it too.
     */
    private var stagedZip: ByteArray? = null
    /**
     * index.html bytes held while the importOverwrite question is open. confirmImportOverwrite
     * writes them and declineImportOverwrite drops them.
     */
    private var stagedHtml: ByteArray? = null

    // The keep-alive ping.
    private var keepaliveJob: Job? = null

    // The transfer running now, so Stop can cancel it.
    private var transferJob: Job? = null

    /**
     * Unzip plan being worked through. advanceUnzip reads it again after each conflict answer and
     * clears it when extraction ends or fails; cancelUnzip and close also clear it.
     */
    internal var pendingUnzip: PendingUnzip? = null
    /**
     * Local path of the archive chosen in offerZip. confirmUnzipDestination needs it, and a
     * finished unzip or a cancel clears it.
     */
    private var unzipSource: Path? = null

    /** Checked by the queue loop between transfers. */
    private val cancelRequested = AtomicBoolean(false)

    // Pending transfer work and its progress counters.
    private val transferQueue = ArrayDeque<PendingTransfer>()
    /**
     * Says whether the current queue uploads or downloads. finishQueue uses it to pick the summary
     * wording, which pane's selection to clear and which listing to refresh.
     */
    private var queueKind: OverwriteKind? = null

    /**
     * Name of the only file in the queue, or else of the only selected root, so the summary can
     * name it. It is null for larger batches.
     */
    private var queueSingleName: String? = null
    /**
     * Outcome counters for the current queue. queueIndex derives the position of the file in
     * progress from all three, so a skipped item has to be counted just as a success or a failure
     * is.
     */
    private var queueCompleted = 0
    private var queueFailed = 0
    private var queueSkipped = 0
    /**
     * Number of files, not folders, planned for the queue. It is shown as the total in each
     * ActiveTransfer.
     */
    private var queueFileTotal = 0
    /**
     * Failure lines for the final summary, one per failed item, each naming the item and its
     * reason.
     */
    private val queueFailedNames: MutableList<String> = ArrayList()

    /**
     * Runs at construction, so the first state the UI collects already has the saved servers and
     * bookmarks. restoreLocalRoot launches its folder listing in scope and does not wait for it.
     */
    init {
        reloadProfiles()
        reloadBookmarks()
        restoreLocalRoot()
    }

    fun dismissBanner() {
        // Clearing the banner adds nothing to the log, because update logs only non-blank banners.
        update { it.copy(banner = null) }
    }

    fun showMessage(text: String) {
        update { it.copy(banner = text) }
    }

    fun dismissStorageAccessPrompt() {
        update { it.copy(storageAccessPrompt = false) }
    }

    // Reopens the folder that asked for access, or the home view when there is none.
    fun onStorageAccessGranted(pendingFolder: String? = _state.value.storageAccessFolder) {
        // Clears the prompt state before reopening anything. The default argument is evaluated at
        // the call, so it captures the folder that asked for access before this update sets that
        // field to null.
        update {
            it.copy(
                needsStorageAccess = false,
                storageAccessPrompt = false,
                storageAccessFolder = null,
            )
        }
        // Reloads the places menu. If the lookup fails, the earlier list is kept.
        refreshPlaces()
        if (!pendingFolder.isNullOrBlank()) {
            jumpLocal(pendingFolder)
            return
        }
        homeLocal()
    }

    /**
     * Going back to the list drops the editor, so any unsaved form is discarded.
     */
    fun showProfiles() = update {
        it.copy(
            screen = Screen.Profiles,
            editor = null,
        )
    }

    fun showBrowser() = update {
        it.copy(
            screen = Screen.Browser,
        )
    }

    /**
     * Starts a blank editor with a fresh random id, SFTP, and that protocol's default port as
     * text. Nothing is stored until saveEditor or connect validates the form.
     */
    fun newProfile() = update {
        it.copy(
            screen = Screen.Editor,
            editor = EditorState(
                profileId = UUID.randomUUID().toString(), isNew = true,
                name = "", protocol = Protocol.SFTP,
                host = "", portText = ProtocolDefaults.port(Protocol.SFTP).toString(),
                username = "", remoteStart = "/",
                rememberPassword = false, insecureFtpOptIn = false, hasStoredPassword = false,
                localStartId = null, localStartLabel = null,
            ),
        )
    }

    fun editProfile(id: String) {
        // An unknown id does nothing.
        val profile = profiles.find(id) ?: return
        // The stored password is loaded only to learn whether one exists. The returned array is
        // wiped at once, so the editor gets only the hasStoredPassword flag and never the secret.
        val stored = passwords.load(id)
        val hasStored = stored != null
        stored?.fill('\u0000')
        update {
            it.copy(
                screen = Screen.Editor,
                editor = EditorState(
                    profileId = profile.id, isNew = false,
                    name = profile.name, protocol = profile.protocol,
                    host = profile.host, portText = profile.port.toString(),
                    username = profile.username,
                    remoteStart = profile.remoteStartDirectory,
                    rememberPassword = profile.rememberPassword,
                    insecureFtpOptIn = profile.insecureFtpOptIn,
                    hasStoredPassword = hasStored,
                    localStartId = profile.localStartId,
                    localStartLabel = profile.localStartLabel,
                ),
            )
        }
    }

    // Every edit clears the previous editor error; the transform may set a new one.
    fun updateEditor(transform: (EditorState) -> EditorState) = update {
        // With no editor open, the state is returned unchanged and the transform never runs.
        val current = it.editor ?: return@update it
        it.copy(editor = transform(current.copy(error = null)))
    }

    /**
     * ProtocolDefaults recomputes the port text from the old and new protocol. The insecure FTP
     * opt-in is dropped for any protocol other than FTP, so it cannot carry over to SFTP.
     */
    fun setProtocol(protocol: Protocol) = updateEditor { editor ->
        editor.copy(
            protocol = protocol,
            portText = ProtocolDefaults.portAfterProtocolChange(editor.portText, editor.protocol, protocol),
            insecureFtpOptIn = if (protocol == Protocol.FTP) editor.insecureFtpOptIn else false,
        )
    }

    fun useOpenPhoneFolderAsStart() {
        // The top frame is read before the update, so the editor stores the folder that was open
        // at the time of the call.
        val frame = _state.value.localStack.lastOrNull()
        updateEditor { editor ->
            if (frame == null) {
                // With no phone folder open, only the editor error is set and the start folder is
                // left as it was.
                editor.copy(
                    error = "Open a phone folder first, then come back and set it as the start folder.",
                )
            } else {
                editor.copy(
                    localStartId = frame.id,
                    localStartLabel = frame.label,
                    error = null,
                )
            }
        }
    }

    fun clearLocalStart() = updateEditor {
        it.copy(localStartId = null, localStartLabel = null)
    }

    fun saveEditor(): Boolean {
        // Returns false when validation fails; the editor stays open with its error set.
        val profile = validatedProfile() ?: return false
        profiles.upsert(profile)
        // With rememberPassword off, any stored password for this id is deleted, so turning the
        // option off also forgets the secret.
        if (!profile.rememberPassword) passwords.delete(profile.id)
        reloadProfiles()
        update {
            it.copy(
                screen = Screen.Profiles,
                editor = null,
                banner = "Saved ${profile.name}.",
            )
        }
        return true
    }

    fun deleteProfile(id: String) {
        // If the profile is the live connection, it is disconnected first, so its session and
        // cached password go before the profile record does.
        if (_state.value.connected?.profileId == id) disconnect()
        profiles.delete(id)
        passwords.delete(id)
        // The cached session array is wiped as it is removed.
        sessionPasswords.remove(id)?.fill('\u0000')
        reloadProfiles()
        update {
            it.copy(
                banner = "Removed the saved server. Files on the server were not changed.",
            )
        }
    }

    fun quickConnect(host: String, portText: String, username: String, password: String, protocol: Protocol, insecureFtpOptIn: Boolean) {
        val port = portText.trim().toIntOrNull()
        // Rejects a blank host or user name, and a port that is not a number in 1..65535, before
        // anything is stored.
        if (host.isBlank() || username.isBlank() || port == null || port !in 1..65535) {
            update { it.copy(banner = "Enter a host, user name, and port.") }
            return
        }
        if (protocol == Protocol.FTP && !insecureFtpOptIn) {
            update { it.copy(banner = "Plain FTP stays off until you tick the warning that this connection is not encrypted.") }
            return
        }
        val trimmedHost = host.trim()
        val trimmedUsername = username.trim()
        // Reuses a saved profile with the same host (case-insensitive), port, user and protocol,
        // which keeps its id and settings. This call can switch the FTP opt-in on but never off.
        // Otherwise a new profile named after the host is made.
        val bookmark = profiles.list().firstOrNull {
            it.host.equals(trimmedHost, ignoreCase = true) &&
                it.port == port &&
                it.username == trimmedUsername &&
                it.protocol == protocol
        }?.let { it.copy(insecureFtpOptIn = it.insecureFtpOptIn || insecureFtpOptIn) } ?: SavedProfile(
            id = UUID.randomUUID().toString(), name = trimmedHost,
            protocol = protocol, host = trimmedHost, port = port, username = trimmedUsername,
            remoteStartDirectory = "/", rememberPassword = false, insecureFtpOptIn = insecureFtpOptIn,
            localStartId = null, localStartLabel = null,
        )
        // The bookmark is saved before connecting, so connect finds it by id through
        // profiles.find.
        profiles.upsert(bookmark)
        reloadProfiles()
        connect(bookmark.id, password)
    }

    fun connect(profileId: String, typedPassword: String) {
        // An open editor for this profile is validated and saved first, so the
        // connection uses the form as it is on screen.
        val draft = _state.value.editor
        // When the open editor shows this profile, the form is validated; an invalid form returns
        // here with the editor error already set. Otherwise the stored profile is used.
        val profile = if (draft?.profileId == profileId) validatedProfile() ?: return else profiles.find(profileId)
        if (profile == null) return
        // Saving happens before the FTP check, so an edited form is kept even when the connection
        // is refused.
        profiles.upsert(profile)
        reloadProfiles()
        if (profile.protocol == Protocol.FTP && !profile.insecureFtpOptIn) {
            update {
                it.copy(
                    screen = Screen.Editor,
                    banner = "Plain FTP stays off until you tick the warning that this connection is not encrypted.",
                )
            }
            return
        }
        // A typed password wins, then the cached session password, then the stored one when
        // rememberPassword is set. Null means there is no password to try.
        val resolved = resolvePassword(profile, typedPassword)
        if (resolved == null) {
            // The editor is opened only when it is not already showing, so a form being edited is
            // not replaced.
            if (_state.value.screen != Screen.Editor) editProfile(profile.id)
            update {
                it.copy(banner = "Enter the password for this server. EzFTP does not have one saved for it.")
            }
            return
        }
        update {
            it.copy(
                screen = Screen.Browser,
                remoteLoading = true, banner = null, hostKeyBlock = null,
            )
        }
        // Opening runs under gate, so no withRemote call and no keep-alive tick can use the
        // session while it is being replaced.
        scope.launch(io) {
            gate.withLock {
                try {
                    // onChallenge publishes host key questions to the state for the UI;
                    // answerHostKey passes the person's reply to hostKeyInteraction.
                    val result = SessionFactory.open(profile, resolved, hostKeyStore, hostKeyInteraction, sessions, onChallenge = { challenge -> update { it.copy(hostKey = challenge) } })
                    // replaceSession closes any earlier session.
                    replaceSession(result.session)
                    // The cache takes this array as it is; disconnect, deleteProfile and close
                    // wipe it later.
                    sessionPasswords[profile.id] = resolved
                    // A typed password is kept in the device keystore when the profile asks for it.
                    if (profile.rememberPassword && typedPassword.isNotEmpty()) runCatching { passwords.save(profile.id, resolved) }
                    // The start folder of the profile becomes both the recorded value in
                    // ConnectedServer and the remote path shown.
                    val restored = profile.remoteStartDirectory
                    update {
                        it.copy(
                            connected = ConnectedServer(profile.id, profile.protocol, profile.host, profile.port, restored, profile.protocol == Protocol.FTP),
                            remotePath = restored, remoteItems = emptyList(),
                            remoteLoading = false,
                            screen = Screen.Browser, editor = null,
                            overwrite = null, remoteSelectionPaths = emptySet(),
                            banner = Copy.connected(profile.protocol, profile.host),
                        )
                    }
                    // The keep-alive starts only after the connected state is published, because
                    // its loop reads both session and state.
                    startKeepalive()
                    // Listing the remote folder is best-effort: the connection
                    // is already up, so a failure here only shows a message.
                    try {
                        // This code is still inside gate.withLock, so it calls the session
                        // directly rather than through withRemote: the kotlinx Mutex is not
                        // reentrant.
                        val listed = withContext(io) { result.session.list(restored) }
                        update { it.copy(remoteItems = listed) }
                    } catch (cancelled: CancellationException) {
                        // Cancellation is rethrown so the scope sees it, instead of it being
                        // turned into a banner.
                        throw cancelled
                    } catch (exception: Exception) {
                        update {
                            it.copy(
                                banner = "You connected, but this saved folder could not be opened. Choose another and try again. ${exception.message.orEmpty()}".trim(),
                            )
                        }
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (exception: Exception) {
                    // Any password cached for this profile is wiped, so a later attempt does not
                    // reuse it.
                    sessionPasswords.remove(profile.id)?.fill('\u0000')
                    // A changed host key is shown with both fingerprints so the
                    // person can forget the saved key deliberately. The offered one comes from the
                    // HostKeyChangedException in the cause, not from the saved key.
                    val heldKey = hostKeyStore.find(profile.host, profile.port)
                    // rejectedPassword is true whenever a non-empty password was sent. The trusted
                    // fingerprint is the one held in hostKeyStore for this host and port.
                    val disconnect = classifyDisconnect(
                        cause = exception,
                        rejectedPassword = resolved.isNotEmpty(),
                        serverFingerprint = null,
                        trustedFingerprint = heldKey?.fingerprint,
                    )
                    // Only a ChangedHostKey result builds a HostKeyBlock. Every other cause
                    // publishes null, which also clears a block left from an earlier attempt.
                    val hostKeyBlock = (disconnect as? DisconnectCause.ChangedHostKey)?.let {
                        HostKeyBlock(
                            host = profile.host,
                            port = profile.port,
                            algorithm = it.algorithm,
                            trustedFingerprint = it.trustedFingerprint,
                            seenFingerprint = it.offeredFingerprint,
                        )
                    }
                    update {
                        it.copy(
                            remoteLoading = false,
                            banner = disconnect.message,
                            hostKeyBlock = hostKeyBlock,
                        )
                    }
                }
            }
        }
    }

    fun answerHostKey(trust: Boolean) {
        // The reply goes to whatever host key question hostKeyInteraction is holding.
        hostKeyInteraction.answer(trust)
    }

    // Forgetting a key does not reconnect: the connection stays closed until
    // the person connects again and reviews the new fingerprint.
    fun forgetHostKey() {
        // Host and port come from the block, so this acts only while a changed-key block is shown.
        val block = _state.value.hostKeyBlock ?: return
        hostKeyStore.remove(block.host, block.port)
        update {
            it.copy(
                hostKeyBlock = null,
                banner = "Saved key removed for ${block.host}. Connect again to review the new fingerprint. The connection stays closed.",
            )
        }
    }

    fun disconnect() {
        // The keep-alive stops before the session closes, so its loop cannot ping or restore a
        // connection being torn down. The owner id is read before state is cleared, so its cached
        // password can still be wiped.
        stopKeepalive()
        val owner = _state.value.connected?.profileId
        replaceSession(null)
        if (owner != null) sessionPasswords.remove(owner)?.fill('\u0000')
        // Clears everything that belonged to the previous server.
        update {
            it.copy(
                connected = null, remotePath = null, remoteItems = emptyList(),
                overwrite = null, remoteSelectionPaths = emptySet(),
                banner = "Disconnected.",
            )
        }
    }

    fun openPhoneHome() {
        // The home view of the phone pane is simply the empty stack, with no items and no
        // selection.
        update { it.copy(localStack = emptyList(), localItems = emptyList(), localSelectionIds = emptySet()) }
    }

    // Local folder navigation: opening, stepping up, refreshing and showing folders,
    // with the helpers that probe and validate them.
    fun homeLocal() {
        // Prefers the storage root, then the preferred start, then the empty home view. A failure
        // in either lookup counts the same as no answer.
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
        // With an empty stack the start folder is restored; otherwise the open folder is listed
        // again.
        when {
            _state.value.localStack.isEmpty() -> restoreLocalRoot()
            else -> refreshLocal()
        }
    }

    private fun restoreLocalRoot() {
        refreshPlaces()
        // When no preferred start is known, the pane stays at the home view.
        val start = runCatching { local.preferredStart() }.getOrNull() ?: return
        showOnly(start.id, start.label)
    }

    private fun refreshPlaces() {
        // A failed places lookup keeps the places already in state.
        update { st ->
            val fresh = runCatching { local.placesForMenu() }.getOrNull()
                ?: st.localPlaces
            st.copy(localPlaces = fresh)
        }
    }

    /**
     * Shows the no-access text both in the pane and as a banner, raises the prompt, and records
     * the folder label so onStorageAccessGranted can reopen it. previousStack, when given, rolls
     * the stack back to what was shown before the failed attempt.
     */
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
                banner = text,
                needsStorageAccess = true,
                storageAccessPrompt = true,
                storageAccessFolder = error.label,
            )
        }
    }

    fun openLocal(id: String, label: String) {
        // The folder is pushed onto the current stack, so upLocal can step back for ids that are
        // not absolute paths. The stack changes in state only after probeAndShow lists it.
        val pushed = _state.value.localStack + LocalFrame(id, label)
        scope.launch(io) { probeAndShow(pushed) }
    }

    /**
     * Replaces the whole stack with a single frame.
     */
    fun showOnly(id: String, label: String) = showFolder(id, label)

    /**
     * selectionId preselects one item and highlights marks items, as after an import; both default
     * to nothing.
     */
    private fun showFolder(id: String, label: String, selectionId: String? = null, highlights: Set<String> = emptySet()) {
        scope.launch(io) {
            probeAndShow(listOf(LocalFrame(id, label)), selectionId, highlights)
        }
    }

    /**
     * Checks and lists the top frame first and commits the new stack only after that succeeds.
     * Every failure restores the stack captured before the attempt, so a folder that cannot be
     * listed never becomes the open one. A successful listing also clears any storage-access
     * prompt and refreshes the places menu.
     */
    private suspend fun probeAndShow(
        stack: List<LocalFrame>,
        selectionId: String? = null,
        highlights: Set<String> = emptySet(),
    ) {
        // An empty stack names no folder to list.
        if (stack.isEmpty()) return
        val target = stack.last()
        // Captured before loading starts, so each failure below can roll back to it.
        val previous = _state.value.localStack
        update { it.copy(localLoading = true, localError = null) }
        try {
            rejectIfBlocked(target.id)
            val files = local.list(target.id).sortedForDisplay()
            // Recording the visit is best-effort and never fails the listing.
            runCatching { local.noteVisit(target.id, target.label) }
            update {
                it.copy(
                    screen = Screen.Browser,
                    localStack = stack,
                    localItems = files,
                    localLoading = false,
                    localError = null,
                    localSelectionId = selectionId,
                    localSelectionIds = if (selectionId == null) emptySet() else setOf(selectionId),
                    localHighlights = highlights,
                    needsStorageAccess = false,
                    storageAccessPrompt = false,
                    storageAccessFolder = null,
                    localPlaces = runCatching { local.placesForMenu() }.getOrNull() ?: it.localPlaces,
                )
            }
        } catch (b: FolderBlockedException) {
            // A blocked folder only shows a message; the earlier stack stays in place.
            update {
                it.copy(
                    localStack = previous,
                    localLoading = false,
                    banner = "Android blocks apps from this folder",
                )
            }
        } catch (e: FolderAccessNeededException) {
            markStorageAccessNeeded(e, previousStack = previous)
        } catch (e: Exception) {
            update {
                it.copy(
                    localStack = previous,
                    localLoading = false,
                    banner = UserFacing.describe(e),
                )
            }
        }
    }

    private fun rejectIfBlocked(id: String) {
        // Only absolute ids are checked; any other id passes through.
        if (!LocalIds.isAbs(id)) return
        if (StorageAliases.isBlocked(LocalIds.absPath(id))) throw FolderBlockedException()
    }

    /**
     * For an absolute id, walks up the path, skipping blocked folders by recursing from them, and
     * labels the storage root Internal storage; it returns null at the top. For any other id it
     * returns the frame below the top of the live stack, whatever frame was passed: a stack [A, B,
     * C] gives B.
     */
    private fun parentFrame(frame: LocalFrame): LocalFrame? {
        if (LocalIds.isAbs(frame.id)) {
            val parent = LocalLocations.parent(LocalIds.absPath(frame.id)) ?: return null
            if (StorageAliases.isBlocked(parent)) {
                val skip = LocalIds.abs(parent)
                return parentFrame(LocalFrame(skip, LocalLocations.name(parent)))
            }
            // A failed root lookup only means the Internal storage label is not used.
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
        // Absolute folders go to their path parent as a fresh one-frame stack. Other folders pop
        // the stack: [A, B] becomes [A], while a one-frame stack stays and explains why.
        val top = _state.value.localStack.lastOrNull()
        when {
            top != null && LocalIds.isAbs(top.id) -> {
                val parent = LocalLocations.parent(LocalIds.absPath(top.id))
                when {
                    parent == null -> update { it.copy(banner = "Already at the top.") }
                    else -> showOnly(LocalIds.abs(parent), LocalLocations.name(parent))
                }
            }
            else -> {
                val stack = _state.value.localStack
                when {
                    stack.size <= 1 -> update {
                        it.copy(
                            banner = "Already at the top of this folder. Grant all-files access to browse the rest of the phone.",
                        )
                    }
                    else -> {
                        // refreshLocal reads the stack from state, so the pop has to be committed
                        // before it is called.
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

    /**
     * Applies the same rules as upLocal, so this is true exactly when upLocal would move rather
     * than show an "already at the top" banner.
     */
    fun canStepUpLocal(): Boolean {
        val top = _state.value.localStack.lastOrNull() ?: return false
        return when {
            LocalIds.isAbs(top.id) -> LocalLocations.parent(LocalIds.absPath(top.id)) != null
            else -> _state.value.localStack.size > 1
        }
    }

    fun canStepUpRemote(): Boolean =
        RemotePaths.parent(_state.value.remotePath ?: return false) != null

    /**
     * Lists the top frame again in place and keeps the stack. Selections are pruned to ids that
     * are still listed, and highlights are cleared. A blocked folder falls back to its parent
     * frame, missing access raises the prompt, and any other error empties the list and shows the
     * message.
     */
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
                        localItems = files,
                        localLoading = false,
                        localError = null,
                        localSelectionId = st.localSelectionId?.takeIf { it in visible },
                        localSelectionIds = PaneSelection.prune(st.localSelectionIds, visible),
                        localHighlights = emptySet(),
                    )
                }
            } catch (b: FolderBlockedException) {
                update { it.copy(localLoading = false, banner = "Android blocks apps from this folder") }
                // This already runs inside the launched coroutine, so probeAndShow is called
                // directly rather than launched again.
                parentFrame(frame)?.let { probeAndShow(listOf(LocalFrame(it.id, it.label))) }
            } catch (e: FolderAccessNeededException) {
                markStorageAccessNeeded(e)
                // markStorageAccessNeeded leaves the items as they were, so the list is emptied
                // separately here.
                update { it.copy(localItems = emptyList()) }
            } catch (e: Exception) {
                val message = UserFacing.describe(e)
                update { it.copy(localItems = emptyList(), localLoading = false, localError = message, banner = message) }
            }
        }
    }

    /**
     * A tap opens folders and toggles files; a long press toggles either kind.
     */
    fun activateLocal(file: ListedFile) = if (file.directory) openLocal(file.id, file.name) else toggleLocalSelection(file.id)
    fun longPressLocal(file: ListedFile) = toggleLocalSelection(file.id)

    fun toggleLocalSelection(id: String) = update {
        // PaneSelection decides the primary selection after the toggle. Any manual selection
        // clears the highlights left by an import or unzip.
        val next = PaneSelection.toggle(it.localSelectionIds, id)
        it.copy(
            localSelectionIds = next,
            localSelectionId = PaneSelection.primaryAfterToggle(next, id, it.localSelectionId),
            localHighlights = emptySet(),
        )
    }

    fun selectAllLocal() = update {
        val selected = it.localItems.map { file -> SelectedItem(file.id, file.name, file.directory, file.size) }
        // The primary selection is kept if it is still selected, and otherwise becomes the first
        // of the new set. An empty listing only shows a message.
        val next = PaneSelection.selectAllOrDeselectAll(it.localSelectionIds, selected)
        it.copy(
            localSelectionIds = next,
            localSelectionId = it.localSelectionId?.takeIf { id -> id in next } ?: next.firstOrNull(),
            localHighlights = emptySet(),
            banner = if (selected.isEmpty()) "Nothing to select." else it.banner,
        )
    }

    fun clearLocalSelection() = update {
        it.copy(localSelectionIds = emptySet(), localSelectionId = null, localHighlights = emptySet())
    }

    /**
     * The remote pane follows the same tap and long-press rules, keyed by path; it has no
     * highlights.
     */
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
        // Uses the same rules as selectAllLocal, applied to the remote items and paths.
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
        // The path is normalised first. The shown path and items are captured so a failed listing
        // can put them back.
        val target = RemotePaths.normalize(path)
        val previousPath = _state.value.remotePath
        val previousItems = _state.value.remoteItems
        // session is read without the lock only to decide whether to try; withRemote checks it
        // again under gate.
        if (session == null) {
            update {
                it.copy(
                    banner = "Connect to a server to see its files. Nothing is uploaded or downloaded until you tap a transfer button.",
                )
            }
            return
        }
        scope.launch(io) {
            update { it.copy(remoteLoading = true, remoteError = null) }
            try {
                // withRemote may reconnect once and retry the listing after a recoverable drop.
                val items = withRemote { it.list(target) }
                // The remote path is recorded best-effort; recentRemote is then read back into
                // state with the new listing.
                runCatching { local.noteRemotePath(target) }
                update {
                    it.copy(
                        remotePath = target,
                        remoteItems = items,
                        remoteSelectionPaths = emptySet(),
                        remoteSelectionPath = null,
                        recentRemote = local.recentRemotePaths(),
                        remoteLoading = false,
                        remoteError = null,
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
        // Used after a drop: restores the session under gate, then lists the current remote path
        // again. It does nothing when no connection is recorded in state.
        if (_state.value.connected == null) return
        scope.launch(io) {
            update { it.copy(remoteLoading = true, remoteError = null) }
            // The lock is released between restoring and listing, and the listing below takes it
            // again.
            val reconnected = gate.withLock { restoreSession() }
            if (!reconnected) {
                update { it.copy(remoteLoading = false, banner = "Could not reconnect.") }
                return@launch
            }
            // With no remote path open there is nothing to list, so only loading is cleared.
            val pathToList = _state.value.remotePath ?: run {
                update { it.copy(remoteLoading = false) }
                return@launch
            }
            try {
                // Calls the session directly under gate without withRemote's retry, so a second
                // drop ends as a banner.
                val items = gate.withLock { session?.list(pathToList) ?: throw IOException("Not connected.") }
                update { it.copy(remoteLoading = false, remotePath = pathToList, remoteItems = items, banner = "Directory listing of $pathToList successful.") }
            } catch (e: Exception) {
                update { it.copy(remoteLoading = false, remotePath = pathToList, banner = UserFacing.describe(e)) }
            }
        }
    }

    fun upRemote() {
        // Relies on RemotePaths.parent returning null at the server root.
        val parent = _state.value.remotePath?.let(RemotePaths::parent)
        if (parent == null) {
            update { it.copy(banner = "Already at the top of the server.") }
            return
        }
        openRemote(parent)
    }

    fun jumpLocal(text: String) {
        // The jump text is resolved relative to the open folder id, which is null at the home
        // view. A null result means the text named no folder.
        val base = _state.value.localStack.lastOrNull()?.id
        scope.launch(io) {
            try {
                val entry = local.resolveLocalJump(base, text)
                if (entry == null) {
                    update { it.copy(banner = "Could not open $text") }
                    return@launch
                }
                probeAndShow(listOf(LocalFrame(entry.id, entry.label)))
            } catch (_: FolderBlockedException) {
                update { it.copy(banner = "Android blocks apps from this folder") }
            } catch (e: FolderAccessNeededException) {
                markStorageAccessNeeded(e)
            } catch (e: Exception) {
                update { it.copy(banner = UserFacing.describe(e)) }
            }
        }
    }

    fun mkdirLocal(name: String) {
        // Creating a folder needs an open phone folder as its parent; the home view has none.
        val parent = _state.value.localStack.lastOrNull()?.id ?: run {
            update { it.copy(banner = "Open a phone folder before creating one.") }
            return
        }
        scope.launch(io) {
            try {
                local.mkdir(parent, name)
                update { it.copy(banner = "Created $name") }
                // refreshLocal launches its own listing of the open folder.
                refreshLocal()
            } catch (e: Exception) {
                update { it.copy(banner = UserFacing.describe(e)) }
            }
        }
    }

    fun mkdirRemote(name: String) {
        // Both an open remote path and a live session are needed before anything is launched.
        val dir = _state.value.remotePath ?: run {
            update { it.copy(banner = "Connect and open a server folder before creating one.") }
            return
        }
        session ?: run {
            update { it.copy(banner = "Connect and open a server folder before creating one.") }
            return
        }
        scope.launch(io) {
            try {
                // The name passes through SafeNames.singleSegment before it is joined to the open
                // folder.
                withRemote { it.mkdir(RemotePaths.join(dir, SafeNames.singleSegment(name))) }
                update { it.copy(banner = "Created $name") }
                refreshRemote()
            } catch (e: Exception) {
                update { it.copy(banner = UserFacing.describe(e)) }
            }
        }
    }

    fun deleteSelectedLocal() {
        val items = _state.value.selectedLocalItems()
        if (items.isEmpty()) {
            update { it.copy(banner = "Select a file or folder first.") }
            return
        }
        scope.launch(io) {
            try {
                // Items are deleted in order, and the first failure ends the loop with its
                // message; deletions made before it stay done.
                items.forEach { local.delete(it.id) }
                refreshLocal()
            } catch (e: Exception) {
                update { it.copy(banner = UserFacing.describe(e)) }
            }
        }
    }

    fun deleteSelectedRemote() {
        val items = _state.value.selectedRemoteItems()
        // The message is the same whether nothing is selected or there is no session.
        if (items.isEmpty() || session == null) {
            update { it.copy(banner = "Select a server file first.") }
            return
        }
        scope.launch(io) {
            try {
                // All deletions run in one withRemote call, so gate is held for the whole batch.
                withRemote { remote -> items.forEach { remote.delete(it.path) } }
                refreshRemote()
            } catch (e: Exception) {
                update { it.copy(banner = UserFacing.describe(e)) }
            }
        }
    }

    fun renameSelectedLocal(newName: String) {
        val items = _state.value.selectedLocalItems()
        // Exactly one item must be selected.
        if (items.size != 1) {
            update { it.copy(banner = "Select a single file or folder to rename.") }
            return
        }
        val id = items.single().id
        scope.launch(io) {
            try {
                local.rename(id, newName)
                // Selection is cleared after renaming, and the folder is then listed again.
                update { it.copy(localSelectionId = null, localSelectionIds = emptySet(), banner = "Renamed to $newName") }
                refreshLocal()
            } catch (e: Exception) {
                update { it.copy(banner = UserFacing.describe(e)) }
            }
        }
    }

    fun renameSelectedRemote(newName: String) {
        val items = _state.value.selectedRemoteItems()
        val dir = _state.value.remotePath
        // Without a path or session, a single selection returns silently; the banner appears only
        // for the wrong count.
        if (items.size != 1 || dir == null || session == null) {
            if (items.size != 1) {
                update { it.copy(banner = "Select a single file or folder to rename.") }
            }
            return
        }
        val path = items.single().path
        scope.launch(io) {
            try {
                withRemote { it.rename(path, RemotePaths.join(dir, SafeNames.singleSegment(newName))) }
                update { it.copy(banner = "Renamed to $newName") }
                refreshRemote()
            } catch (e: Exception) {
                update { it.copy(banner = UserFacing.describe(e)) }
            }
        }
    }

    fun viewSelectedLocal() {
        val items = _state.value.selectedLocalItems()
        val item = items.singleOrNull()
        // Only a single item that is not a folder qualifies. The listed size is checked before any
        // read, and the whole file is then read into memory.
        if (item == null || item.directory) {
            val msg = if (items.size > 1) "Select a single file to view." else "Select a file to view."
            update { it.copy(banner = msg) }
            return
        }
        if (item.size > VIEW_LIMIT) {
            update { it.copy(banner = "${item.name} is too large to view here.") }
            return
        }
        scope.launch(io) {
            try {
                val bytes = local.open(item.id).use { it.readBytes() }
                showPreview(item.name, bytes)
            } catch (e: Exception) {
                update { it.copy(banner = UserFacing.describe(e)) }
            }
        }
    }

    /**
     * Opens the one remote file selected from the list as a text preview.
     * Files that look binary are refused with a message.
     */
    fun viewSelectedRemote() {
        // State is captured once, so the message uses the same selection that was checked.
        val state = _state.value
        val entry = state.selectedRemoteItems().singleOrNull()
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
        if (entry.size > PREVIEW_LIMIT_BYTES) {
            update {
                it.copy(banner = entry.name + " is too large to view here.")
            }
            return
        }
        scope.launch(io) {
            try {
                val bytes = ByteArrayOutputStream()
                // The file is downloaded into memory with a listener that ignores progress, under
                // gate through withRemote.
                withRemote { it.download(entry.path, bytes, TransferListener.NOOP) }
                showPreview(entry.name, bytes.toByteArray())
            } catch (error: Exception) {
                update { it.copy(banner = UserFacing.describe(error)) }
            }
        }
    }

    fun dismissPreview() = update {
        it.copy(previewTitle = null, previewBody = null)
    }

    private fun showPreview(name: String, bytes: ByteArray) {
        // A zero byte marks the content as binary.
        if (bytes.any { it == 0.toByte() }) {
            update {
                it.copy(banner = "$name is not a text file.")
            }
            return
        }
        // Text is decoded as UTF-8 and cut to PREVIEW_LIMIT_BYTES characters.
        val text = String(bytes, Charsets.UTF_8)
        update {
            it.copy(
                previewTitle = name,
                previewBody = text.take(PREVIEW_LIMIT_BYTES),
            )
        }
    }

    fun homeRemote() {
        // Does nothing when not connected.
        _state.value.connected?.home?.let(::openRemote)
    }

    fun refreshRemote(announce: Boolean = true) {
        // Lists the shown remote path again. announce = false keeps the current banner;
        // finishQueue uses this so its summary stays visible. Selections are pruned to paths that
        // are still present, and a failure keeps the earlier items and shows the error.
        val path = _state.value.remotePath ?: return
        if (session == null) {
            update {
                it.copy(
                    remoteError =
                        "Connect to a server to see its files. Nothing is uploaded " +
                            "or downloaded until you tap a transfer button.",
                )
            }
            return
        }
        val previousItems = _state.value.remoteItems
        scope.launch(io) {
            update { it.copy(remoteLoading = true, remoteError = null) }
            try {
                val items = withRemote { remoteSession -> remoteSession.list(path) }
                update { state ->
                    val pathSet = items.map { it.path }.toSet()
                    val pruned = PaneSelection.prune(state.remoteSelectionPaths, pathSet)
                    val sel = state.remoteSelectionPath?.takeIf(pathSet::contains)
                    state.copy(
                        remoteLoading = false,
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
                        remoteLoading = false,
                        remotePath = path,
                        remoteItems = previousItems,
                        remoteError = UserFacing.describe(error),
                        banner = UserFacing.describe(error),
                    )
                }
            }
        }
    }

    fun upload() {
        val state = _state.value
        // TransferPolicy decides from the whole state whether an upload is allowed and supplies
        // the hint shown when it is not. A local selection and an open remote folder are required
        // as well.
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
        // Same check for downloads: it needs remote items selected and an open phone folder to
        // receive them.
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
        // The prompt is read and cleared, then handled in a new transfer job.
        val prompt = _state.value.overwrite ?: return
        update { it.copy(overwrite = null) }
        launchTransfer { confirmOverwriteTransfer(prompt) }
    }

    /** Writes the parked upload or download over the existing file, then goes on with the queue. */
    private suspend fun confirmOverwriteTransfer(prompt: OverwriteRequest) {
        // An IMPORT_HTML prompt returns without touching the queue. A missing id or path also
        // returns early, leaving the queue as it was.
        when (prompt.kind) {
            OverwriteKind.UPLOAD -> writeUpload(prompt.localFileId ?: return, prompt.fileName, prompt.newSize, prompt.remotePath ?: return)
            OverwriteKind.DOWNLOAD -> writeDownload(prompt.remotePath ?: return, prompt.fileName, prompt.newSize, prompt.localDirectoryId ?: return)
            OverwriteKind.IMPORT_HTML -> return
        }
        // Resumes the rest of the queue that was left when startUpload or startDownloadFile parked
        // the question.
        runTransferQueue()
    }

    /**
     * Declines the overwrite, leaving the destination untouched, and — for a
     * queued transfer — moves on to the next queued item.
     */
    fun declineOverwrite() {
        val prompt = _state.value.overwrite
        // The parked item was already taken off the queue, so counting it as skipped keeps
        // queueIndex right for the next file.
        queueSkipped += 1
        update { it.copy(overwrite = null) }
        // A single declined file, with nothing done and nothing left, ends with one plain message
        // instead of a queue summary.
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
        // The flag is set first, so the queue loop and the progress listener's isCancelled see it
        // even before the job reaches a suspension point.
        cancelRequested.set(true)
        val connectionToClose = session
        // The session is captured now and aborted on its own coroutine outside gate, because a
        // running transfer holds gate inside withRemote.
        scope.launch(io) { cancelTransferSession(connectionToClose) }
        transferJob?.cancel()
        // The counters are reset here as well as in the cancelled branches of the queue.
        resetQueueCounters()
    }

    /** Aborts the upload or download running on [connection], the session that was in use. */
    private fun cancelTransferSession(connection: RemoteSession?) {
        connection?.abortTransfer()
    }

    fun stageHtml(name: String, bytes: ByteArray) {
        // Only names that ImportLimits accepts as index.html are taken.
        if (!ImportLimits.isIndexHtml(name)) {
            update { it.copy(banner = Copy.importNameRejected(name)) }; return
        }
        // 5 MiB upper bound for an imported page
        if (bytes.size > ImportLimits.HTML_BYTES) {
            update { it.copy(banner = UserFacing.describe(ImportTooLargeException())) }; return
        }
        // A failed lookup counts as no existing file; an existing folder of that name does not
        // count as a conflict.
        val exists =
            runCatching { local.findByName("imports:", "index.html") }.getOrNull()?.directory == false
        // An existing file parks the bytes and raises the import question; otherwise the page is
        // written at once.
        if (exists) { stagedHtml = bytes; update { it.copy(screen = Screen.Browser, importOverwrite = true) } } else writeHtml(bytes)
    }

    fun confirmImportOverwrite() {
        // The staged bytes are cleared before writing, so a second confirm does nothing.
        val bytes = stagedHtml ?: return; stagedHtml = null; update { it.copy(importOverwrite = false) }; writeHtml(bytes)
    }
    fun declineImportOverwrite() {
        stagedHtml = null; update { it.copy(importOverwrite = false, banner = "The destination file was left unchanged.") }
    }

    fun beginUnzip() {
        // Uses only the primary local selection, which must be a file whose name ends in .zip, in
        // any case.
        val selected = _state.value.localItems.find { it.id == _state.value.localSelectionId }
        if (selected == null || selected.directory || !selected.name.endsWith(".zip", ignoreCase = true)) {
            update { it.copy(banner = "Select a .zip file in the local list first.") }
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
            // zipFile resolves the id to a Path; null means the archive cannot be read.
            val zip = local.zipFile(fileId)
            if (zip == null) {
                update { it.copy(banner = "Could not read ${displayName}.") }; return@launch
            }
            unzipSource = zip
            // The source is recorded before the start folder is chosen; the chooser always opens
            // with intoNewFolder off.
            val start = browseStart()
            if (start == null) {
                update { it.copy(banner = "Open a phone folder before unzipping.") }; return@launch
            }
            publishChooser(displayName, start.id, start.label, intoNewFolder = false)
        }
    }

    /** Descend into [id] in the unzip chooser, rejecting a forbidden folder. */
    fun unzipEnter(id: String, label: String) {
        val chooser = _state.value.unzipChooser ?: return
        // The chooser moves only after the folder passes the block check and can be listed, and it
        // keeps its intoNewFolder setting.
        scope.launch(io) {
            try {
                rejectIfBlocked(id)
                local.list(id) // readability probe
                publishChooser(chooser.zipName, id, label, chooser.intoNewFolder)
            } catch (e: FolderBlockedException) {
                update { it.copy(banner = "Android blocks apps from this folder") }
            } catch (e: Exception) {
                update { it.copy(banner = UserFacing.describe(e)) }
            }
        }
    }

    /** Navigate the unzip chooser up one level. */
    fun unzipUp() {
        val chooser = _state.value.unzipChooser ?: return
        // Uses parentFrame, so blocked folders are skipped on the way up; for ids that are not
        // absolute, the parent comes from the main pane's stack.
        val parent = parentFrame(LocalFrame(chooser.browseId, chooser.browseLabel))
        if (parent == null) {
            update { it.copy(banner = "Already at the top.") }
            return
        }
        scope.launch(io) { publishChooser(chooser.zipName, parent.id, parent.label, chooser.intoNewFolder) }
    }

    /** Jump the unzip chooser to one of its shortcuts. */
    fun unzipJump(id: String) {
        val chooser = _state.value.unzipChooser ?: return
        // Only ids among the chooser's own shortcuts are accepted, and a jump turns intoNewFolder
        // off.
        val place = chooser.shortcuts.find { it.id == id } ?: return
        scope.launch(io) {
            try {
                rejectIfBlocked(place.id)
                publishChooser(chooser.zipName, place.id, place.label, intoNewFolder = false)
            } catch (e: FolderBlockedException) {
                update { it.copy(banner = "Android blocks apps from this folder") }
            } catch (e: Exception) {
                update { it.copy(banner = UserFacing.describe(e)) }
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
        // The conflict question and progress are cleared as well, so answerUnzip has nothing left
        // to act on.
        unzipSource = null
        pendingUnzip = null
        update {
            it.copy(
                unzipChooser = null,
                unzipConflict = null,
                unzipProgress = null,
                banner = "Unzip cancelled.",
            )
        }
    }

    /** Start unzipping the chosen source into the unzip chooser's destination. */
    fun confirmUnzipDestination() {
        val chooser = _state.value.unzipChooser ?: return
        // Both the chooser and the recorded source are needed.
        val source = unzipSource ?: return
        scope.launch(io) {
            runConfirmUnzipDestination(chooser, source)
        }
    }

    /**
     * Plans the archive, makes the named folder when [UnzipChooser.intoNewFolder] is set, and
     * starts the unzip there; conflicts are asked about by advanceUnzip.
     */
    private fun runConfirmUnzipDestination(chooser: UnzipChooser, source: Path) {
        try {
            // The archive is planned against ZipLimits.LOCAL before any folder is made, so a
            // rejected archive leaves no new folder behind.
            val entries = SafeZip.plan(source, ZipLimits.LOCAL)
            var destinationId = chooser.browseId
            var destinationLabel = chooser.browseLabel
            if (chooser.intoNewFolder) {
                // The new folder's name comes from zipFolderName and is made under the chosen
                // folder; its id becomes the destination.
                destinationLabel = zipFolderName(chooser.zipName)
                destinationId = local.makeChildDirectory(chooser.browseId, destinationLabel)
            }
            // The plan is stored in the field before advanceUnzip runs, because advanceUnzip reads
            // it from there.
            pendingUnzip = PendingUnzip(source, chooser.zipName, destinationId, destinationLabel, entries)
            advanceUnzip()
        } catch (e: Exception) {
            update { it.copy(banner = UserFacing.describe(e)) }
        }
    }

  /**
   * Each answer adds the conflicting name to resolved, so advanceUnzip moves on to the next one.
   * SKIP also adds it to skipped so extraction leaves it out, and OVERWRITE_ALL stops all further
   * questions. Nothing happens without both a plan and an open conflict.
   */
  fun answerUnzip(choice: UnzipChoice) {
    val plan = pendingUnzip
    val conflict = _state.value.unzipConflict
    if (plan == null || conflict == null) return
    when (choice) {
      UnzipChoice.CANCEL -> cancelUnzip()
      UnzipChoice.SKIP -> {
        plan.resolved.add(conflict.name)
        plan.skipped.add(conflict.name)
        update { it.copy(unzipConflict = null) }
        scope.launch(io) { advanceUnzip() }
      }
      UnzipChoice.OVERWRITE -> {
        plan.resolved.add(conflict.name)
        update { it.copy(unzipConflict = null) }
        scope.launch(io) { advanceUnzip() }
      }
      UnzipChoice.OVERWRITE_ALL -> {
        plan.overwriteAll = true
        plan.resolved.add(conflict.name)
        update { it.copy(unzipConflict = null) }
        scope.launch(io) { advanceUnzip() }
      }
    }
  }

  private fun browseStart(): StartPlace? {
    // Picks where the unzip chooser opens: the open phone folder if it maps to a directory, else
    // the storage root, else the preferred start if it maps to a directory, else Imported files
    // when that resolves, and finally the preferred start without a check.
    _state.value.localStack.lastOrNull()?.let { top ->
      if (local.directoryFile(top.id) != null) return StartPlace(top.id, top.label)
    }
    (local.storageRoot()?.let { return it }); local.preferredStart()?.let { if (local.directoryFile(it.id) != null) return it }
    return (runCatching { local.directoryFile("imports:") }
      .getOrNull()?.let { StartPlace("imports:", "Imported files") }) ?: local.preferredStart()
  }

  private fun publishChooser(zipName: String, defaultId: String, defaultLabel: String, intoNewFolder: Boolean) {
    // The chooser lists only subfolders; a listing failure shows an empty list.
    val folders = runCatching { local.list(defaultId).filter { it.directory }.sortedForDisplay() }.getOrDefault(emptyList())
    // Shortcuts are based on the main pane's open folder when there is one, not on the folder the
    // chooser shows.
    val context = _state.value.localStack.lastOrNull()?.id ?: defaultId
    val shortcuts = runCatching { local.unzipShortcuts(context) }.getOrDefault(emptyList())
    update { it.copy(screen = Screen.Browser, unzipChooser = UnzipChooser(zipName, defaultId, defaultLabel, folders, shortcuts, intoNewFolder), unzipConflict = null) }
  }

  /**
   * Works in two phases. It first walks the entries in order and stops at the first unresolved one
   * whose target is an existing regular file, publishing an UnzipConflict; answerUnzip then calls
   * it again. Once none remain, or overwriteAll is set, it extracts everything except skipped
   * names and opens the destination with the written items selected and highlighted.
   */
  private fun advanceUnzip() {
    val plan = pendingUnzip ?: return
    val destination = local.directoryFile(plan.destinationId)
    if (destination == null) {
      pendingUnzip = null
      update { it.copy(banner = "Could not open the destination folder.", unzipConflict = null) }
      return
    }
    // Ask about the first unresolved entry that would overwrite an existing file.
    if (!plan.overwriteAll) for (entry in plan.entries) {
      if (entry.name in plan.resolved) continue
      // A name that resolveInside rejects raises no question here.
      val target = runCatching { SafePaths.resolveInside(destination, entry.name) }.getOrNull() ?: continue
      if (!Files.isRegularFile(target)) continue
      val conflict = UnzipConflict(
        entry.name,
        Files.size(target),
        entry.size,
        plan.destinationLabel
      )
      update { it.copy(unzipConflict = conflict) }
      return
    }
    try {
      update { it.copy(unzipConflict = null, unzipProgress = UnzipProgress(plan.zipName, 0, plan.entries.size)) }
      // The filter keeps skipped entries out, and the callback updates unzipProgress with each
      // entry's name, index and total.
      val files = SafeZip.extract(plan.source, destination, ZipLimits.LOCAL, { name -> name !in plan.skipped }) { index, total, name ->
        update { it.copy(unzipProgress = UnzipProgress(name, index, total)) }
      }
      val skipped = plan.skipped.size
      pendingUnzip = null
      unzipSource = null
      val listing = local.list(plan.destinationId).sortedForDisplay()
      // Top-level items in the destination that the extraction wrote into.
      val added = listing.filter { f -> files.any { it == f.name || it.startsWith(f.name + "/") } }.map { it.id }.toSet()
      // Focus goes to the first added file, or else to any added folder.
      val focus = listing.firstOrNull { it.id in added && !it.directory }?.id ?: added.firstOrNull()
      runCatching { local.noteVisit(plan.destinationId, plan.destinationLabel) }
      val summary = buildString {
        append("Unzipped ${files.size} files into ${plan.destinationLabel}.")
        if (skipped > 0) append(" Skipped $skipped existing files.")
      }
      update { it.copy(screen = Screen.Browser, localStack = listOf(LocalFrame(plan.destinationId, plan.destinationLabel)), localItems = listing, localSelectionId = focus,
        localSelectionIds = added, localHighlights = added, banner = summary, unzipChooser = null, unzipConflict = null, unzipProgress = null,
        localPlaces = runCatching { local.placesForMenu() }.getOrDefault(it.localPlaces)) }
    } catch (e: Exception) {
      pendingUnzip = null
      update { it.copy(unzipConflict = null, unzipProgress = null, banner = UserFacing.describe(e)) }
    }
  }

  /**
   * Plans the archive in memory. An entry conflicts when a regular file of the same name already
   * sits in the matching Imported files subfolder: site/css/a.css is looked up as a.css under
   * importsDir("site/css"), and a top-level name under importsDir(""). The bytes wait in stagedZip
   * until the person answers the preview.
   */
  fun stageZip(bytes: ByteArray) {
    try {
      val entries = SafeZip.plan(bytes)
      // update returns Unit, so this ends the function early after the message.
      if (entries.isEmpty()) return update { it.copy(banner = "The ZIP has no files to import.") }
      val conflicts = entries.map { it.name }.filter { name ->
        val parentPath = if ('/' in name) name.substringBeforeLast('/') else ""
        val base = name.substringAfterLast('/')
        local.findByName(LocalIds.importsDir(parentPath), base)?.directory == false
      }
      stagedZip = bytes
      update { it.copy(screen = Screen.Browser, zipPreview = ZipPreview(entries.size, entries.sumOf { e -> e.size }, conflicts)) }
    } catch (e: Exception) { update { it.copy(banner = UserFacing.describe(e)) } }
  }

    fun confirmZip() {
        // The staged bytes are taken and cleared first, so a repeated confirm finds nothing to
        // import.
        val bytes = stagedZip ?: return
        stagedZip = null
        update { it.copy(zipPreview = null) }
        try {
            val paths = local.extractZipToImports(bytes)
            // index.html is preselected by its exact name first, or else as the first file that
            // ImportLimits treats as index.html.
            val indexHtml = runCatching { local.findByName("imports:", "index.html") }.getOrNull()
                ?: local.list("imports:").firstOrNull { ImportLimits.isIndexHtml(it.name) && !it.directory }
            showFolder("imports:", "Imported files", indexHtml?.id)
            update {
                it.copy(
                    banner = "Imported ${paths.size} files into Imported files. Nothing was uploaded.",
                )
            }
        } catch (e: Exception) {
            update { it.copy(banner = UserFacing.describe(e)) }
        }
    }

    fun declineZip() {
        stagedZip = null
        update { it.copy(zipPreview = null, banner = "The ZIP was not imported.") }
    }

    fun addBookmark(uri: String, label: String) {
        // The bookmark is saved before it is opened; if its directory id cannot be resolved, only
        // a message is shown and the bookmark stays saved.
        local.addBookmark(uri, label)
        reloadBookmarks()
        runCatching { local.directoryIdForBookmark(uri) }
            .onSuccess { openLocal(it, label) }
            .onFailure { error -> update { it.copy(banner = UserFacing.describe(error)) } }
    }

    fun removeBookmark(uri: String) {
        local.removeBookmark(uri)
        reloadBookmarks()
        // Leaves the pane when any open frame's id contains or equals the uri. The files
        // themselves are not touched.
        if (_state.value.localStack.any { it.id.contains(uri) || it.id == uri }) openPhoneHome()
        update { it.copy(banner = "Forgot that folder. The files themselves were not deleted.") }
    }

    /** Teardown: end the session, zero every cached secret, drop staging. */
    fun close() {
        stopKeepalive()
        // Set the flag before cancelling the job so a running transfer sees the cancel.
        cancelRequested.set(true)
        transferJob?.cancel()
        // Any pending host key question is answered with a refusal.
        hostKeyInteraction.answer(false)
        replaceSession(null)
        // The cached arrays are wiped before the map is cleared.
        sessionPasswords.values.forEach { it.fill('\u0000') }
        sessionPasswords.clear()
        stagedHtml = null
        stagedZip = null
        unzipSource = null
        pendingUnzip = null
    }

    /** Write index.html into Imported files and select it; does not upload. */
    private fun writeHtml(bytes: ByteArray) {
        // The file is written and then looked up again to get its id for selection; a failed
        // lookup just opens the folder with nothing selected.
        local.writeBytes("imports:", "index.html", bytes)
        val written = runCatching { local.findByName("imports:", "index.html") }.getOrNull()
        showFolder("imports:", "Imported files", written?.id)
        update { it.copy(screen = Screen.Browser, banner = "index.html is in Imported files and selected. Open a server folder and tap Upload when you want to send it. Nothing is sent yet.") }
    }

    // ---- Transfers ----

    private fun launchTransfer(block: suspend () -> Unit) {
        // A Stop from an earlier run must not cancel this one before it starts.
        cancelRequested.set(false)
        // The job is remembered so cancelTransfer can cancel it, and each launch replaces the
        // reference. Its first step clears any earlier progress and banner.
        transferJob = scope.launch(io) {
            update {
                it.copy(
                    transfer = null,
                    banner = null,
                )
            }
            try {
                block()
                // A stop noticed after the block returns gets a general message.
                if (cancelRequested.get()) {
                    update { it.copy(banner = "Transfer cancelled.", transfer = null, overwrite = null) }
                }
            } finally {
                // An overwrite question parked by the block stays open for the person to answer.
                update {
                    it.copy(
                        transfer = null,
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
     * One-based position of the item in progress: 2 completed, 1 failed and 0 skipped give 4.
     */
    private fun queueIndex(): Int = (queueCompleted + queueFailed + queueSkipped + 1).coerceAtLeast(1)

    /** Flatten [selected] into a folder-first manifest and run the queue processor. */
    private suspend fun beginUploadQueue(selected: List<ListedFile>, remoteDir: String) {
        resetQueueCounters()
        queueKind = OverwriteKind.UPLOAD
        // TransferPlanner.flatten walks the selection with these accessors and lists phone folders
        // through local. A folder that cannot be listed contributes no children. Each entry
        // carries its relativeDir below the selected root.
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
        queueFileTotal = planned.count { !it.directory }
        // For example, one selected folder holding one file names that file; a selected folder
        // holding three files falls back to the folder's name.
        queueSingleName = planned.singleOrNull { !it.directory }?.name ?: selected.singleOrNull()?.name
        for (entry in planned) {
            // A relativeDir such as "site/css" is joined one folder name at a time.
            val dir = if (entry.relativeDir.isEmpty()) remoteDir else entry.relativeDir.split('/').fold(remoteDir, RemotePaths::join)
            if (entry.directory) {
                // Folders become RemoteMkdir steps, and files carry both their full remote path
                // and their folder.
                transferQueue.addLast(PendingTransfer.RemoteMkdir(RemotePaths.join(dir, entry.name), entry.name))
            } else {
                transferQueue.addLast(PendingTransfer.UploadFile(entry.sourceId, entry.name, entry.size, RemotePaths.join(dir, entry.name), dir))
            }
        }
        if (transferQueue.isEmpty()) {
            update { it.copy(banner = "Nothing to upload.") }
            return
        }
        runTransferQueue()
    }

    /**
     * Mirrors beginUploadQueue for downloads. Children of remote folders are listed through
     * withRemote, each under gate, and a failed listing gives no children. Steps keep relativeDir
     * and name, which are resolved against the open phone folder only when the queue runs.
     */
    private suspend fun beginDownloadQueue(selected: List<RemoteEntry>, directoryId: String) {
        resetQueueCounters()
        queueKind = OverwriteKind.DOWNLOAD
        val flat = TransferPlanner.flatten(
            roots = selected,
            id = RemoteEntry::path,
            name = RemoteEntry::name,
            isDirectory = RemoteEntry::directory,
            size = RemoteEntry::size,
        ) { entry ->
            runCatching { withRemote { s -> s.list(entry.path) }.sortedForDisplay() }
                .getOrElse { emptyList() }
        }
        queueFileTotal = flat.count { !it.directory }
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
        if (transferQueue.isEmpty()) {
            update { it.copy(banner = "Nothing to download.") }
            return
        }
        runTransferQueue()
    }

    /**
     * Drains the queue one step at a time. An upload or download that parks an overwrite question
     * returns without finishing and leaves the rest queued for confirmOverwriteTransfer or
     * declineOverwrite. Folder failures are counted and the loop goes on; cancelling the coroutine
     * resets the counters and rethrows.
     */
    private suspend fun runTransferQueue() {
        while (transferQueue.isNotEmpty()) {
            // Throws when the job was cancelled, before the next step starts.
            currentCoroutineContext().ensureActive()
            // Stop the whole queue once cancelled.
            if (cancelRequested.get()) {
                update {
                    it.copy(
                        transfer = null,
                        banner = "Transfer cancelled. A partial file may remain in the destination.",
                    )
                }
                resetQueueCounters()
                return
            }
            when (val pending = transferQueue.removeFirst()) {
                is PendingTransfer.RemoteMkdir -> {
                    try {
                        // stat returns null for a missing path; an existing file with that name
                        // fails the step, since no folder can be made there.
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
                                transfer = null,
                                banner = Copy.cancelled(pending.name),
                            )
                        }
                        resetQueueCounters()
                        // dropIfDead clears the session only if it reports that it is no longer
                        // alive.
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
                        // The folder path is relativeDir joined with the name, and missing folders
                        // are made under the open phone folder.
                        resolveLocalDirectory(TransferPlanner.joinRelative(pending.relativeDir, pending.name), create = true)
                    } catch (cancelled: CancellationException) {
                        update {
                            it.copy(
                                transfer = null,
                                banner = Copy.cancelled(pending.name),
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
                    // True means an overwrite question is now open; the loop stops and the queue
                    // waits for the answer.
                    if (startUpload(pending.fileId, pending.name, pending.size, pending.destDir)) return
                }

                is PendingTransfer.DownloadFile -> {
                    // Create the matching local directory on demand.
                    val localDir = try {
                        resolveLocalDirectory(pending.relativeDir, create = true)
                    } catch (throwable: Exception) {
                        queueFailed++
                        queueFailedNames.add("${pending.name}: ${UserFacing.describe(throwable)}")
                        // The file is counted as failed and the loop moves on to the next step.
                        continue
                    }
                    if (startDownloadFile(pending.remotePath, pending.name, pending.size, localDir)) return
                }
            }
        }
        finishQueue()
    }

    private fun finishQueue() {
        // Builds the summary from the counters; when queueKind was never set, UPLOAD is assumed.
        val kind = queueKind ?: OverwriteKind.UPLOAD
        val outcome = QueueOutcome(
            completed = queueCompleted,
            failed = queueFailed,
            skipped = queueSkipped,
            failedNames = queueFailedNames.toList(),
            kind = kind,
            singleName = queueSingleName,
        )
        val allSucceeded = queueFailed == 0
        val message = TransferQueue.summarize(outcome)
        // Only a run with no failures clears the source selection.
        val clearLocal = allSucceeded && kind == OverwriteKind.UPLOAD
        val clearRemote = allSucceeded && kind == OverwriteKind.DOWNLOAD
        update {
            it.copy(
                // The source selection is cleared on full success.
                localSelectionId = if (clearLocal) null else it.localSelectionId,
                localSelectionIds = if (clearLocal) emptySet() else it.localSelectionIds,
                remoteSelectionPath = if (clearRemote) null else it.remoteSelectionPath,
                remoteSelectionPaths = if (clearRemote) emptySet() else it.remoteSelectionPaths,
                transfer = null,
                overwrite = null,
                banner = message,
            )
        }
        resetQueueCounters()
        // The destination pane is then listed again: quietly for uploads, so the summary banner
        // stays, and through refreshLocal for downloads.
        if (kind == OverwriteKind.UPLOAD) refreshRemote(announce = false)
        if (kind == OverwriteKind.DOWNLOAD) refreshLocal()
    }

    /** Resolves [relativeDir] below the open phone folder, creating missing folders
     *  when [create] is set, and returns the id of the folder it ends in. */
    private suspend fun resolveLocalDirectory(relativeDir: String, create: Boolean): String {
        // Walks the segments from the open phone folder. For example "site/css" looks up site and
        // then css inside it, making either one when it is missing and create is set. A file with
        // a segment's name fails with the destination message, and without create a missing folder
        // fails.
        var parent = _state.value.localStack.lastOrNull()?.id
            ?: throw IOException("Open a phone folder first.")
        // A blank path means the open folder itself.
        if (relativeDir.isBlank()) return parent
        for (segment in relativeDir.split('/').filter { it.isNotBlank() }) {
            val existing = local.findByName(parent, segment)
            parent = when {
                existing == null && create -> local.makeChildDirectory(parent, segment)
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
        // Names that SafeNames rejects are counted as failed and never sent.
        if (!SafeNames.isSafe(name)) {
            queueFailed += 1
            queueFailedNames.add("The phone file name $name cannot be used on the server.")
            return false
        }
        val remotePath = RemotePaths.join(remoteDir, name)
        // A failed stat counts as a failed item rather than stopping the queue; dropIfDead clears
        // the session only if it is dead.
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
        // The question carries everything confirmOverwriteTransfer needs to finish the upload
        // later.
        if (existing != null) {
            update {
                it.copy(
                    overwrite = OverwriteRequest(
                        kind = OverwriteKind.UPLOAD,
                        fileName = name,
                        existingSize = existing.size,
                        newSize = size,
                        destinationLabel = remoteDir,
                        localFileId = fileId,
                        remotePath = remotePath,
                        localDirectoryId = null,
                    ),
                )
            }
            return true
        }
        writeUpload(fileId, name, size, remotePath)
        return false
    }

    /** Uploads one phone file to [remotePath] and refreshes the remote listing when
     *  that folder is the one shown. */
    internal suspend fun writeUpload(fileId: String, name: String, size: Long, remotePath: String) {
        // Checked before any state change, so a lost connection records a failure instead of
        // showing a progress bar.
        if (session == null) {
            queueFailed += 1
            queueFailedNames.add("$name: Not connected.")
            return
        }
        // Resets the stop flag for this file, so only a stop requested after this point aborts it.
        cancelRequested.set(false)
        // Progress starts at 0 of the known size, and the listener then updates done and total.
        update { it.copy(transfer = currentTransfer(OverwriteKind.UPLOAD, name, 0, size)) }
        try {
            coroutineContext.ensureActive() // stop before writing if already cancelled
            val parent = RemotePaths.parent(remotePath) ?: "/"
            // Upload and listing run in one withRemote block, so they share the lock, and a
            // recoverable drop reconnects and runs both again.
            val listing = withRemote { current ->
                local.open(fileId).use { stream -> current.upload(remotePath, stream, size, progress(name, size)) }
                current.list(parent)
            }
            queueCompleted += 1
            // Only replace the remote listing if the pane still shows this folder.
            update {
                // The folder comparison is made inside update, against the path shown at the
                // moment of writing.
                if (it.remotePath == parent) it.copy(remoteItems = listing, transfer = null)
                else it.copy(transfer = null)
            }
        } catch (e: CancellationException) {
            // Cancellation counts no failure: record the per-item notice, reset the
            // queue counters and rethrow.
            update { it.copy(transfer = null, banner = Copy.cancelled(name)) }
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
            // The lookup is made in the folder the file will be written to, which is the resolved
            // subfolder for nested downloads.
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
                                newSize = size,
                                destinationLabel = _state.value.localStack.lastOrNull()?.label
                                    ?: "the phone folder",
                                localFileId = null,
                                remotePath = remotePath,
                                localDirectoryId = directoryId,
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

    internal suspend fun writeDownload(remotePath: String, name: String, size: Long, directoryId: String) {
        // Mirrors writeUpload. The stream from beginWrite is closed by use even on failure, and
        // the listing that is refreshed is the folder on screen, which may differ from the nested
        // folder written to.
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
            queueCompleted += 1
            update { it.copy(localItems = listing, transfer = null) }
        } catch (e: CancellationException) {
            update { it.copy(transfer = null, banner = Copy.cancelled(name)) }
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
     * The queue position is attached, and the total is at least 1, so a transfer started after the
     * counters were reset shows 1 of 1.
     */
    private fun currentTransfer(kind: OverwriteKind, name: String, done: Long, total: Long): ActiveTransfer =
        ActiveTransfer(kind, name, done, total, queueIndex(), queueFileTotal.coerceAtLeast(1))

    /**
     * Throttles updates: a report is dropped when it comes less than 80 ms after the last
     * published one, unless it is the final one with transferred equal to reportedTotal. Reports
     * at 0, 30 and 90 ms publish at 0 and 90.
     */
    private fun progress(name: String, total: Long): TransferListener = object : TransferListener {
        private var last = 0L
        override fun onBytes(transferred: Long, reportedTotal: Long) {
            val now = System.currentTimeMillis()
            if (transferred != reportedTotal && now - last < 80) return
            last = now
            update {
                // Once the transfer has been cleared, for example after a failure, a late report
                // changes nothing.
                val transfer = it.transfer ?: return@update it
                // fall back to the size known up front when the listener reports none
                val finalTotal = if (reportedTotal > 0L) reportedTotal else total
                it.copy(
                    transfer = transfer.copy(
                        done = transferred,
                        total = finalTotal,
                    ),
                )
            }
        }

        // Exposes the shared stop flag that cancelTransfer and close set.
        override fun isCancelled(): Boolean = cancelRequested.get()
    }

    /**
     * For example, 3 deleted with failures ["a", "b"] gives "Deleted 3 items. Could not delete: a;
     * b".
     */
    internal fun deleteSummary(deleted: Int, failed: List<String>): String = when {
        failed.isEmpty() && deleted == 1 -> "Deleted 1 item."
        failed.isEmpty() -> "Deleted $deleted items."
        deleted == 0 -> "Could not delete: ${failed.joinToString("; ")}"
        else -> "Deleted $deleted items. Could not delete: ${failed.joinToString("; ")}"
    }

    /**
     * Returns null and shows the error in the editor when editorError reports one, so toInt below
     * only runs on text that passed validation. The name falls back to the host, the start folder
     * to "/", and the FTP opt-in is kept only for FTP.
     */
    private fun validatedProfile(): SavedProfile? {
        val profileEditor = _state.value.editor ?: return null
        val validation = editorError(profileEditor)
        if (validation != null) {
            update { it.copy(screen = Screen.Editor, editor = profileEditor.copy(error = validation)) }
            return null
        }
        return SavedProfile(
            id = profileEditor.profileId,
            name = profileEditor.name.trim().ifBlank { profileEditor.host.trim() },
            protocol = profileEditor.protocol,
            host = profileEditor.host.trim(),
            port = profileEditor.portText.trim().toInt(),
            username = profileEditor.username.trim(),
            remoteStartDirectory = profileEditor.remoteStart.trim().ifBlank { "/" },
            rememberPassword = profileEditor.rememberPassword,
            insecureFtpOptIn = profileEditor.protocol == Protocol.FTP &&
                profileEditor.insecureFtpOptIn,
            localStartId = profileEditor.localStartId,
            localStartLabel = profileEditor.localStartLabel,
        )
    }

    /**
     * Always hands back an array the caller may keep or wipe: typed text is converted and the
     * cached array is copied, so the cache's own copy is never exposed.
     */
    private fun resolvePassword(profile: SavedProfile, typedPassword: String): CharArray? {
        if (typedPassword.isNotEmpty()) return typedPassword.toCharArray()
        sessionPasswords[profile.id]?.let { return it.copyOf() }
        return if (profile.rememberPassword) passwords.load(profile.id) else null
    }

    internal fun rememberSession(id: String, password: CharArray) {
        // Wipes any array already held for the id and stores a copy, so the caller keeps ownership
        // of the array it passed.
        sessionPasswords.remove(id)?.fill('\u0000')
        sessionPasswords[id] = password.copyOf()
    }

    @Throws(IOException::class)
    internal suspend fun <T> withRemote(block: (RemoteSession) -> T): T = gate.withLock {
        // The whole call, including its one retry, holds gate, so block must not call withRemote
        // itself, because the Mutex is not reentrant.
        val current = session
            ?: throw IOException("Not connected.")
        try {
            block(current)
        } catch (cause: Exception) {
            // Cancelled transfers and unrecoverable errors are rethrown unchanged. Only a
            // recoverable drop leads to one reconnect and a second run of block; if that second
            // run fails, its error propagates.
            if (cause is TransferCancelledException || !ConnectionDrop.isRecoverable(cause)) {
                throw cause
            }
            if (!restoreSession()) {
                update { it.copy(banner = "Could not reconnect.") }
                throw cause
            }
            // session is read again because restoreSession has replaced it.
            block(session ?: throw cause)
        }
    }

    private fun restoreSession(): Boolean {
        // Reconnects with the connected profile and a copy of the cached password, at the current
        // remote path or home. It returns false when not connected or on any failure, and the
        // working copy is wiped in finally. Every caller in this class holds gate.
        val connectionState = _state.value.connected ?: return false
        val profile = profiles.find(connectionState.profileId) ?: return false
        val password = sessionPasswords[profile.id] ?: return false
        // A blank remote path falls back to home, as a null one does.
        val path = _state.value.remotePath?.ifBlank { connectionState.home }
            ?: connectionState.home
        val working = password.copyOf()
        return try {
            ConnectionRequest(
                protocol = profile.protocol,
                host = profile.host,
                port = profile.port,
                username = profile.username,
                password = working,
                remoteStartDirectory = path.ifBlank { "/" },
                insecureFtpOptIn = profile.insecureFtpOptIn,
            ).use { request ->
                val prompt = HostKeyPrompt { challenge ->
                    update { it.copy(hostKey = challenge) }
                    // The challenge is cleared from state whether ask returns or throws.
                    try {
                        hostKeyInteraction.ask(challenge)
                    } finally {
                        update { it.copy(hostKey = null) }
                    }
                }
                // replaceSession closes the old session once the new one is set.
                replaceSession(sessions.open(request, prompt))
                update { it.copy(banner = "Reconnected.") }
                true
            }
        } catch (_: Exception) {
            false
        } finally {
            working.fill('\u0000')
        }
    }

    /**
     * Pings on an interval while a session exists and skips a tick when a transfer or listing is
     * running or gate is taken. A failed ping that counts as recoverable leads to restoreSession.
     * The loop ends when the session is gone or the job is cancelled.
     */
    internal fun startKeepalive() {
        if (!keepAlive) return
        stopKeepalive()
        // the interval is re-read on every tick
        keepaliveJob = scope.launch(io) {
            while (isActive) {
                delay(FtpKeepAlive.interval.toMillis())
                // tryLock is tried last and never waits, so the lock is taken only when the other
                // checks pass, and the finally below releases it.
                if (_state.value.transfer != null || _state.value.remoteLoading || !gate.tryLock()) continue
                try {
                    // return@launch inside the try still runs the finally, so the lock is
                    // released.
                    val current = session ?: return@launch
                    try {
                        // send real traffic so a dead connection is noticed and restored
                        current.noop()
                    } catch (cause: Exception) {
                        if (ConnectionDrop.isRecoverable(cause) && restoreSession()) {
                            update { it.copy(banner = "Reconnected.") }
                        }
                    }
                } finally {
                    gate.unlock()
                }
            }
        }
    }

    private fun stopKeepalive() {
        keepaliveJob?.cancel()
        keepaliveJob = null
    }

    internal fun replaceSession(next: RemoteSession?) {
        val previous = session
        session = next
        // The comparison is by identity: setting the same session again does not close it, and a
        // failing close is ignored.
        if (previous != null && previous !== next) {
            runCatching { previous.close() }
        }
    }

    internal fun dropIfDead() {
        val current = session ?: return
        // Clears the session and the remote pane only when the session reports it is not alive.
        if (!current.isAlive()) {
            replaceSession(null)
            update {
                it.copy(
                    connected = null,
                    remotePath = null,
                    remoteItems = emptyList(),
                )
            }
        }
    }

    private fun reloadProfiles() {
        update { it.copy(profiles = profiles.list()) }
    }

    private fun reloadBookmarks() {
        update { it.copy(bookmarks = local.bookmarks()) }
    }

    internal fun update(block: (AppState) -> AppState) {
        // MutableStateFlow.update may run the block more than once if another write lands first.
        _state.update { current ->
            val updated = block(current)
            val banner = updated.banner
            // A banner is logged only when it is non-blank and differs from the previous one, so
            // repeating the same message adds no entry. With 200 entries already kept, a new one
            // drops the oldest.
            if (banner.isNullOrBlank() || banner == current.banner) {
                updated
            } else {
                // a new banner is appended to the log, which keeps the last 200 entries
                updated.copy(log = (updated.log + banner).takeLast(200))
            }
        }
    }
}
