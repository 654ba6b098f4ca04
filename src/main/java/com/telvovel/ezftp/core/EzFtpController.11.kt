package com.telvovel.ezftp.core

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EzFtpController(
    private val profiles: ProfileStore,
    internal val passwords: PasswordStore,
    internal val local: LocalGateway,
    internal val sessions: SessionOpener,
    internal val hostKeyInteraction: HostKeyInteraction,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val keepAlive: Boolean = true,
) {
    private val _state = MutableStateFlow(AppState(profiles = profiles.list()))
    val state: StateFlow<AppState> = _state

    private val gate = Mutex()
    private val sessionPasswords = HashMap<String, CharArray>()

    private var keepaliveJob: Job? = null

    @Volatile
    private var session: RemoteSession? = null

    private fun progress(name: String, total: Long): TransferListener = object : TransferListener {
        private var last = 0L
        override fun onBytes(transferred: Long, reportedTotal: Long) {
            val now = System.currentTimeMillis()
            // Throttle to one state update per 80 ms, but a report where transferred equals
            // reportedTotal always gets through, so the final count is never dropped.
            if (transferred != reportedTotal && now - last < 80) return
            last = now
            update {
                val transfer = it.transfer ?: return@update it
                // fall back to the size known up front when the listener reports none
                val finalTotal = if (reportedTotal > 0L) reportedTotal else total
                it.copy(
                    transfer = transfer.copy(
                        bytesTransferred = transferred,
                        totalBytes = finalTotal,
                    ),
                )
            }
        }

        override fun isCancelled(): Boolean = cancelRequested.get()
    }

    private val cancelRequested = AtomicBoolean(false)

    internal fun deleteSummary(deleted: Int, failed: List<String>): String = when {
        // e.g. 3 deleted and ["a"] failed gives "Deleted 3 items. Could not delete: a".
        failed.isEmpty() && deleted == 1 -> "Deleted 1 item."
        failed.isEmpty() -> "Deleted $deleted items."
        deleted == 0 -> "Could not delete: ${failed.joinToString("; ")}"
        else -> "Deleted $deleted items. Could not delete: ${failed.joinToString("; ")}"
    }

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
            remoteStart = profileEditor.remoteStart.trim().ifBlank { "/" },
            rememberPassword = profileEditor.rememberPassword,
            insecureFtpOptIn = profileEditor.protocol == Protocol.FTP &&
                profileEditor.insecureFtpOptIn,
            localStartId = profileEditor.localStartId,
            localStartLabel = profileEditor.localStartLabel,
        )
    }

    private fun resolvePassword(profile: SavedProfile, typedPassword: String): CharArray? {
        if (typedPassword.isNotEmpty()) return typedPassword.toCharArray()
        // Return a copy, so the caller can zero its array without wiping the remembered one.
        sessionPasswords[profile.id]?.let { return it.copyOf() }
        return if (profile.rememberPassword) passwords.load(profile.id) else null
    }

    internal fun rememberSession(id: String, password: CharArray) {
        // Zero the old array before replacing it; a copy is stored so the caller may wipe its own.
        sessionPasswords.remove(id)?.fill('\u0000')
        sessionPasswords[id] = password.copyOf()
    }

    @Throws(IOException::class)
    internal suspend fun <T> withRemote(block: (RemoteSession) -> T): T = gate.withLock {
        val current = session
            ?: throw IOException("Not connected.")
        try {
            block(current)
        } catch (cause: Exception) {
            if (cause is TransferCancelledException || !ConnectionDrop.isRecoverable(cause)) {
                throw cause
            }
            if (!restoreSession()) {
                update { it.copy(banner = "Could not reconnect.") }
                throw cause
            }
            // Re-read the field, because restoreSession has swapped in a new session.
            block(session ?: throw cause)
        }
    }

    /**
     * Called with gate already held, by withRemote and the keepalive loop, so it must not lock
     * gate itself. It only uses a password remembered for this run, never the password store, and
     * any failure yields false.
     */
    private fun restoreSession(): Boolean {
        val connectionState = _state.value.connected ?: return false
        val profile = profiles.find(connectionState.profileId) ?: return false
        val password = sessionPasswords[profile.id] ?: return false
        // Current remote path, falling back to home if it is null or blank, then to "/".
        val path = _state.value.remotePath?.ifBlank { connectionState.home }
            ?: connectionState.home
        // Work on a copy zeroed in finally, so the remembered password survives for later
        // reconnects.
        val working = password.copyOf()
        return try {
            ConnectionRequest(
                protocol = profile.protocol,
                host = profile.host,
                port = profile.port,
                username = profile.username,
                password = working,
                startPath = path.ifBlank { "/" },
                insecureFtpOptIn = profile.insecureFtpOptIn,
            ).use { request ->
                val prompt = HostKeyPrompt { challenge ->
                    update { it.copy(awaitingHostKey = challenge) }
                    try {
                        hostKeyInteraction.ask(challenge)
                    } finally {
                        // Clear the prompt even if ask throws.
                        update { it.copy(awaitingHostKey = null) }
                    }
                }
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

    internal fun startKeepalive() {
        if (!keepAlive) return
        // Cancel any running loop so only one keepalive job exists.
        stopKeepalive()
        // the interval is re-read on every tick
        keepaliveJob = scope.launch(io) {
            while (isActive) {
                delay(FtpKeepAlive.interval.toMillis())
                // Skip the tick during a transfer or listing, and use tryLock so the keepalive
                // never waits behind a user operation.
                if (_state.value.transfer != null || _state.value.remoteLoading || !gate.tryLock()) continue
                try {
                    // With no session the loop ends; the finally block still unlocks gate.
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
        // Passing the current session again must not close it; close errors are ignored.
        if (previous != null && previous !== next) {
            runCatching { previous.close() }
        }
    }

    internal fun dropIfDead() {
        val current = session ?: return
        if (!current.isAlive) {
            replaceSession(null)
            update {
                it.copy(
                    connected = null,
                    remotePath = null,
                    remoteEntries = emptyList(),
                    remotePreviousPath = null,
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
        _state.update { current ->
            val updated = block(current)
            val banner = updated.banner
            // Only a non-blank banner that differs from the previous one is logged.
            // StateFlow.update may rerun this block under contention, so it stays free of side
            // effects.
            if (banner.isNullOrBlank() || banner == current.banner) {
                updated
            } else {
                // a new banner is appended to the log, which keeps the last 200 entries
                updated.copy(log = (updated.log + banner).takeLast(200))
            }
        }
    }

    companion object
}
