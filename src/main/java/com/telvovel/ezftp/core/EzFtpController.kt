package com.telvovel.ezftp.core

import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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
        private const val VIEW_LIMIT = 256_000L
    }

    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    /**
     * Written from the io coroutine and read from other threads, so writes must be visible without
     * the gate.
     */
    @Volatile
    private var session: RemoteSession? = null

    // Serialises work on the remote session.
    private val gate = Mutex()

    // Session passwords live outside the serialisable AppState, in char arrays
    // that can be wiped.
    private val sessionPasswords = HashMap<String, CharArray>()
    private var stagedZip: ByteArray? = null
    private var stagedHtml: ByteArray? = null

    // The keep-alive ping.
    private var keepaliveJob: Job? = null

    // The transfer running now, so Stop can cancel it.
    private var transferJob: Job? = null

    internal var pendingUnzip: PendingUnzip? = null
    private var unzipSource: Path? = null

    private val cancelRequested = AtomicBoolean(false)

    private val transferQueue = ArrayDeque<PendingTransfer>()
    private var queueKind: OverwriteKind? = null

    private var queueSingleName: String? = null
    private var queueCompleted = 0
    private var queueFailed = 0
    private var queueSkipped = 0
    private var queueFileTotal = 0
    private val queueFailedNames: MutableList<String> = ArrayList()

    init {
        reloadProfiles()
        reloadBookmarks()
        restoreLocalRoot()
    }

    fun dismissBanner() {
        update { it.copy(message = null) }
    }

    fun showMessage(text: String) {
        update { it.copy(message = text) }
    }

    fun dismissStorageAccessPrompt() {
        update { it.copy(storageAccessPromptVisible = false) }
    }

    // Reopens the folder that asked for access, or the home view when there is none.
    fun onStorageAccessGranted(pendingFolder: String? = _state.value.storageAccessFolder) {
        update {
            it.copy(
                localPreviousStack = null,
                storageAccessRequired = false,
                storageAccessPromptVisible = false,
                storageAccessFolder = null,
            )
        }
        // Places are refreshed before navigating, since access has just changed.
        refreshPlaces()
        if (!pendingFolder.isNullOrBlank()) {
            jumpLocal(pendingFolder)
            return
        }
        homeLocal()
    }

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

    fun newProfile() = update {
        it.copy(
            screen = Screen.Editor,
            editor = EditorState(
                profileId = UUID.randomUUID().toString(), isNew = true,
                name = "", protocol = Protocol.SFTP,
                host = "", portText = ProtocolDefaults.port(Protocol.SFTP).toString(),
                username = "", remoteStartDirectory = "/",
                rememberPassword = false, insecureFtpOptIn = false, hasStoredPassword = false,
                localStartId = null, localStartLabel = null,
            ),
        )
    }

    fun editProfile(id: String) {
        val profile = profiles.find(id) ?: return
        val stored = passwords.load(id)
        val hasStored = stored != null
        // Only the presence of a stored password is needed here, so the loaded characters are
        // wiped at once.
        stored?.fill('\u0000')
        update {
            it.copy(
                screen = Screen.Editor,
                editor = EditorState(
                    profileId = profile.id, isNew = false,
                    name = profile.name, protocol = profile.protocol,
                    host = profile.host, portText = profile.port.toString(),
                    username = profile.username,
                    remoteStartDirectory = profile.remoteStartDirectory,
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
        // With no editor open, the state is returned unchanged.
        val current = it.editor ?: return@update it
        it.copy(editor = transform(current.copy(error = null)))
    }

    fun setProtocol(protocol: Protocol) = updateEditor { editor ->
        editor.copy(
            protocol = protocol,
            portText = ProtocolDefaults.portAfterProtocolChange(editor.portText, editor.protocol, protocol),
            insecureFtpOptIn = if (protocol == Protocol.FTP) editor.insecureFtpOptIn else false,
        )
    }

    fun useOpenPhoneFolderAsStart() {
        // The frame is read before the editor update; an empty local stack leaves an error instead
        // of a start folder.
        val frame = _state.value.localStack.lastOrNull()
        updateEditor { editor ->
            if (frame == null) {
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
        val profile = validatedProfile() ?: return false
        profiles.upsert(profile)
        // Turning off "remember" removes any password already stored for this profile.
        if (!profile.rememberPassword) passwords.delete(profile.id)
        reloadProfiles()
        update {
            it.copy(
                screen = Screen.Profiles,
                editor = null,
                message = "Saved ${profile.name}.",
            )
        }
        return true
    }

    fun deleteProfile(id: String) {
        // A connected profile is disconnected first, so its session and password are gone before
        // the profile is.
        if (_state.value.connected?.profileId == id) disconnect()
        profiles.delete(id)
        passwords.delete(id)
        sessionPasswords.remove(id)?.fill('\u0000')
        reloadProfiles()
        update {
            it.copy(
                message = "Removed the saved server. Files on the server were not changed.",
            )
        }
    }

    fun quickConnect(host: String, portText: String, username: String, password: String, protocol: Protocol, insecureFtpOptIn: Boolean) {
        // The port is trimmed first, so " 22 " parses as 22; anything outside 1..65535 is refused.
        val port = portText.trim().toIntOrNull()
        if (host.isBlank() || username.isBlank() || port == null || port !in 1..65535) {
            update { it.copy(message = "Enter a host, user name, and port.") }
            return
        }
        if (protocol == Protocol.FTP && !insecureFtpOptIn) {
            update { it.copy(message = "Plain FTP stays off until you tick the warning that this connection is not encrypted.") }
            return
        }
        val trimmedHost = host.trim()
        val trimmedUsername = username.trim()
        // An existing bookmark matches on host ignoring case, and on exact port, user name and
        // protocol. Its FTP opt-in is only ever added, never withdrawn.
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
        // Quick connect always leaves a saved bookmark, new or updated, before connecting by its
        // id.
        profiles.upsert(bookmark)
        reloadProfiles()
        connect(bookmark.id, password)
    }

    fun connect(profileId: String, typedPassword: String) {
        // An open editor for this profile is validated and saved first, so the
        // connection uses the form as it is on screen.
        val draft = _state.value.editor
        // When the open editor holds this profile, an invalid form stops the connection here;
        // otherwise the saved copy is used, and an unknown id returns below.
        val profile = if (draft?.profileId == profileId) validatedProfile() ?: return else profiles.find(profileId)
        if (profile == null) return
        // Saving again keeps the stored profile in step with what is about to be used, including a
        // freshly validated editor draft.
        profiles.upsert(profile)
        reloadProfiles()
        // Checked after saving, so the person lands in the editor with the profile as it stands.
        if (profile.protocol == Protocol.FTP && !profile.insecureFtpOptIn) {
            update {
                it.copy(
                    screen = Screen.Editor,
                    message = "Plain FTP stays off until you tick the warning that this connection is not encrypted.",
                )
            }
            return
        }
        // No usable password sends the person to this profile's editor, unless an editor is
        // already showing.
        val resolved = resolvePassword(profile, typedPassword)
        if (resolved == null) {
            if (_state.value.screen != Screen.Editor) editProfile(profile.id)
            update {
                it.copy(message = "Enter the password for this server. EzFTP does not have one saved for it.")
            }
            return
        }
        // Busy is set and stale host key blocks and messages are cleared before the background
        // work starts.
        update {
            it.copy(
                screen = Screen.Browser,
                busy = true, remotePreviousDir = null, message = null, hostKeyBlock = null,
            )
        }
        val opener = sessions
        scope.launch(io) {
            // Holding the gate for the whole open-and-list sequence keeps other remote work from
            // using a half-replaced session.
            gate.withLock {
                try {
                    val result = SessionFactory.open(profile, resolved, hostKeyStore, hostKeyInteraction, opener)
                    replaceSession(result.session)
                    // Stored only after the session is up, keyed by profile id so disconnect and
                    // delete can wipe it.
                    sessionPasswords[profile.id] = resolved
                    val restored = profile.remoteStartDirectory
                    // The folder list is emptied until the listing below succeeds, so entries from
                    // a previous server never show under the new folder.
                    update {
                        it.copy(
                            connected = ConnectedServer(profileId = profile.id, name = profile.name),
                            remoteDir = restored, remotePreviousDir = null, remoteEntries = emptyList(),
                            busy = false,
                            screen = Screen.Browser, editor = null,
                            pendingOverwrite = null, selectedNames = emptySet(),
                            failedTransfer = null,
                        )
                    }
                    startKeepalive()
                    // Listing the remote folder is best-effort: the connection
                    // is already up, so a failure here only shows a message.
                    try {
                        val listed = withContext(io) { result.session.listDirectory(restored) }
                        update { it.copy(remoteEntries = listed) }
                    } catch (exception: Exception) {
                        update {
                            it.copy(
                                message = "You connected, but this saved folder could not be opened. Choose another and try again. ${exception.message.orEmpty()}".trim(),
                            )
                        }
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (exception: Exception) {
                    // A failed attempt wipes any password kept for this profile, so no session
                    // password outlives a connection that never opened.
                    sessionPasswords.remove(profile.id)?.fill('\u0000')
                    // A changed host key is shown with both fingerprints so the
                    // person can forget the saved key deliberately.
                    val heldKey = hostKeyStore.find(profile.host, profile.port)
                    val disconnect = classifyDisconnect(
                        cause = exception,
                        rejectedPassword = resolved.isNotEmpty(),
                        serverFingerprint = heldKey?.fingerprint,
                        trustedFingerprint = heldKey?.fingerprint,
                    )
                    // Only a changed host key yields a block; any other failure sets it to null,
                    // clearing a block left from an earlier attempt.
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
                            busy = false,
                            message = disconnect.message,
                            hostKeyBlock = hostKeyBlock,
                        )
                    }
                }
            }
        }
    }

    /**
     * Passes the person's decision to the host key prompt that the session opener is waiting on.
     */
    fun answerHostKey(trust: Boolean) {
        hostKeyInteraction.answer(trust)
    }

    // Forgetting a key does not reconnect: the connection stays closed until
    // the person connects again and reviews the new fingerprint.
    fun forgetHostKey() {
        val block = _state.value.hostKeyBlock ?: return
        hostKeyStore.remove(block.host, block.port)
        update {
            it.copy(
                hostKeyBlock = null,
                message = "Saved key removed for ${block.host}. Connect again to review the new fingerprint. The connection stays closed.",
            )
        }
    }

    fun disconnect() {
        // The keep-alive is stopped before the session is dropped, so the ping is not left running
        // against a closed session.
        stopKeepalive()
        // Read before the state update below sets connected to null, or the password could not be
        // found to wipe.
        val owner = _state.value.connected?.profileId
        replaceSession(null)
        if (owner != null) sessionPasswords.remove(owner)?.fill('\u0000')
        // Clears everything that belonged to the previous server.
        update {
            it.copy(
                connected = null, remoteDir = null, remoteEntries = emptyList(),
                remotePreviousDir = null, pendingOverwrite = null, selectedNames = emptySet(),
                failedTransfer = null, message = "Disconnected.",
            )
        }
    }

    fun openPhoneHome() {
        // Going home also drops the local back stacks and the selection, so Back cannot return to
        // a folder from before.
        update { it.copy(localStack = emptyList(), localEntries = emptyList(), localPreviousStack = null, localHomePreviousStack = null, localSelectedNames = emptySet()) }
    }

}
