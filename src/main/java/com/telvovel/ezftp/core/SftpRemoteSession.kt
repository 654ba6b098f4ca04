/*
 * Wraps a JSch SSH session and its SFTP channel as a RemoteSession. connect builds and
 * authenticates the session, opens the channel and moves to the start directory before it hands
 * back an instance; every method then normalizes its paths through RemotePaths before calling the
 * channel. Transfers report progress through a progress monitor made for each call, which polls
 * the listener for cancellation. Failures during connect are turned into the app's own exception
 * types with the password redacted. close and abortTransfer both disconnect the channel and the
 * session, and nothing here reconnects them.
 */
package com.telvovel.ezftp.core

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Logger
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpException
import com.jcraft.jsch.SftpProgressMonitor
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.UnknownHostException

/**
 * The constructor is private, so instances come only from connect, which passes a session and
 * channel that are already connected.
 */
class SftpRemoteSession private constructor(
    private val session: Session,
    private val channel: ChannelSftp
) : RemoteSession {
    override val protocol: Protocol = Protocol.SFTP

    @Throws(SftpException::class)
    override fun pwd(): String = RemotePaths.normalize(channel.pwd())

    override fun list(directory: String): List<RemoteEntry> {
        val normalized = RemotePaths.normalize(directory)
        val entries = channel.ls(normalized)
        // Entries with null names and the "." and ".." entries are dropped.
        return entries.mapNotNull { item ->
            val name = item.filename ?: return@mapNotNull null
            if (name == "." || name == "..") return@mapNotNull null
            val directory = item.attrs.isDir
            // Names that SafeNames accepts are joined through RemotePaths.join; any other name is
            // appended as it stands, without a doubled slash at the root ("/" plus "x" gives
            // "/x").
            RemoteEntry(
                name = name,
                path = if (SafeNames.isSafe(name)) RemotePaths.join(normalized, name) else if (normalized == "/") "/$name" else "$normalized/$name",
                directory = directory,
                size = if (directory) 0L else item.attrs.size,
                modifiedMillis = item.attrs.mTime * 1_000L
            )
        }.sortedForDisplay()
    }

    override fun stat(path: String): RemoteEntry? {
        val normalized = RemotePaths.normalize(path)
        return try {
            val attrs = channel.stat(normalized)
            RemoteEntry(
                name = RemotePaths.name(normalized),
                path = normalized,
                directory = attrs.isDir,
                size = if (attrs.isDir) 0L else attrs.size,
                modifiedMillis = attrs.mTime * 1_000L
            )
        } catch (error: SftpException) {
            // A missing path gives null, so delete can test whether it exists; any other SFTP
            // error propagates.
            if (error.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) null else throw error
        }
    }

    override fun download(remotePath: String, output: OutputStream, listener: TransferListener) {
        val source = RemotePaths.normalize(remotePath)
        val name = RemotePaths.name(source)
        try {
            // If the file is missing the total is -1, which the monitor reports unless JSch passes
            // a positive max to init.
            val size = stat(source)?.size ?: -1L
            channel.get(source, output, monitor(listener, name, size))
        } catch (error: Exception) {
            // A failure while cancellation is requested is reported as a cancel, not as an error.
            if (listener.isCancelled()) throw TransferCancelledException(name) else throw error
        }
        // Checked again after a normal return, because count returning false can stop the transfer
        // without an exception.
        if (listener.isCancelled()) throw TransferCancelledException(name)
    }

    override fun upload(remotePath: String, input: InputStream, size: Long, listener: TransferListener) {
        val target = RemotePaths.normalize(remotePath)
        val name = RemotePaths.name(target)
        try {
            // OVERWRITE replaces an existing remote file; the caller's size is the progress total.
            channel.put(input, target, monitor(listener, name, size), ChannelSftp.OVERWRITE)
        } catch (error: Exception) {
            if (listener.isCancelled()) throw TransferCancelledException(name) else throw error
        }
        if (listener.isCancelled()) throw TransferCancelledException(name)
    }

    override fun abortTransfer() {
        // Each disconnect is wrapped on its own, so a failure on the channel still lets the
        // session disconnect.
        runCatching { channel.disconnect() }
        runCatching { session.disconnect() }
    }

    override fun mkdir(path: String) = channel.mkdir(RemotePaths.normalize(path))

    override fun delete(path: String) {
        val target = RemotePaths.normalize(path)
        val item = stat(target)
        // When stat returns null the target is treated as a file, so a missing path surfaces as
        // rm's SftpException.
        if (item?.directory == true) channel.rmdir(target) else channel.rm(target)
    }

    override fun rename(from: String, to: String) {
        channel.rename(RemotePaths.normalize(from), RemotePaths.normalize(to))
    }

    override fun isAlive(): Boolean = session.isConnected && channel.isConnected

    @Throws(SftpException::class, IOException::class)
    override fun noop() {
        // Fails fast when the SSH session is down; otherwise the pwd round trip throws if the
        // channel is broken.
        if (!session.isConnected) throw IOException("Software caused connection abort")
        channel.pwd()
    }

    override fun close() {
        runCatching { channel.disconnect() }
        runCatching { session.disconnect() }
    }

    private fun monitor(listener: TransferListener, name: String, total: Long) = object : SftpProgressMonitor {
        private var done = 0L
        override fun init(op: Int, src: String?, dest: String?, max: Long) {
            // Progress starts at zero, using JSch's max when it is positive and the caller's total
            // otherwise.
            listener.onBytes(0, if (max > 0) max else total)
        }

        override fun count(count: Long): Boolean {
            // Returning false tells JSch to stop; download or upload then raise the cancellation.
            if (listener.isCancelled()) return false
            done += count
            // Progress always uses the caller's total, not init's max, e.g. -1 for a download
            // whose stat found nothing.
            listener.onBytes(done, total)
            return true
        }

        override fun end() = Unit
    }

    companion object {
        @Throws(JSchException::class)
        fun connect(
            request: ConnectionRequest,
            guard: HostKeyGuard,
            timeoutMs: Int,
            log: (String) -> Unit = {}
        ): SftpRemoteSession {
            // The password copy becomes a String and UTF-8 bytes; finally zeroes both arrays,
            // while the String serves the user-info handler and log redaction.
            val secretChars = request.passwordCopy()
            val secret = String(secretChars)
            val secretBytes = secret.toByteArray(Charsets.UTF_8)
            val jsch = JSch()
            val session = jsch.getSession(request.username, request.host, request.port)
            try {
                session.setPassword(secretBytes)
                // With strict checking, JSch accepts only host keys the repository approves, so
                // the guard decides trust.
                session.setConfig("StrictHostKeyChecking", "yes")
                session.setConfig("PreferredAuthentications", "password,keyboard-interactive")
                session.hostKeyRepository = JschHostKeyRepository(request.host, request.port, guard)
                session.userInfo = RedactedUserInfo(secret)
                session.timeout = timeoutMs
                // A keep-alive is sent every 30 s, and three missed replies end the session.
                session.serverAliveInterval = 30_000
                session.serverAliveCountMax = 3
                session.logger = object : Logger {
                    // Every level is forwarded; non-blank messages have the password redacted
                    // first.
                    override fun isEnabled(level: Int): Boolean = true
                    override fun log(level: Int, message: String?) {
                        message
                            ?.takeIf { it.isNotBlank() }
                            ?.let { log(SecretRedactor.redact(it, listOf(secret))) }
                    }
                }

                session.connect(timeoutMs)
                val channel = session.openChannel("sftp") as ChannelSftp
                channel.connect(timeoutMs)
                val opened = SftpRemoteSession(session, channel)
                // A blank start directory means root, and root needs no cd.
                val home = RemotePaths.normalize(request.remoteStartDirectory.ifBlank { "/" })
                if (home != "/") {
                    try {
                        channel.cd(home)
                    } catch (_: Exception) {
                        // mapSftpError passes StartDirectoryException through unchanged, so the
                        // outer catch rethrows it as is.
                        opened.close()
                        throw StartDirectoryException(home)
                    }
                }
                return opened
            } catch (error: Exception) {
                // The session is disconnected on any failure, even after close above, and the
                // error is translated before rethrow.
                runCatching { session.disconnect() }
                throw error.mapSftpError(secret, request.host, request.port)
            } finally {
                // Wipe the password copies once the connection attempt is over.
                secretChars.fill('\u0000')
                secretBytes.fill(0)
            }
        }

        private fun Exception.mapSftpError(password: String, host: String, port: Int): Exception {
            // Exceptions that are already translated pass through untouched.
            when (this) {
                is HostKeyChangedException,
                is HostKeyRejectedException,
                is StartDirectoryException,
                is LoginFailedException -> return this
            }
            // A changed host key wins even when wrapped deep in the cause chain, ahead of the text
            // checks.
            var cause: Throwable? = this
            while (cause != null) {
                if (cause is HostKeyChangedException) return cause
                cause = cause.cause
            }

            val text = SecretRedactor.redact(throwableText(this), listOf(password))
            // The order matters: login text comes first, then unknown-host or refused-connection
            // causes, then host-key text. E.g. "Auth fail" gives LoginFailedException, and a
            // wrapped ConnectException uses this exception's message, or Copy.cannotConnect(host,
            // port) when it has none.
            return when {
                text.contains("Auth fail", ignoreCase = true) ||
                    text.contains("authentication", ignoreCase = true) ->
                    LoginFailedException()
                generateSequence<Throwable>(this) { it.cause }.any { it is UnknownHostException } ||
                    generateSequence<Throwable>(this) { it.cause }.any { it is ConnectException } ->
                    IOException(SecretRedactor.redact(message ?: Copy.cannotConnect(host, port), listOf(password)))
                text.contains("UnknownHostKey", ignoreCase = true) ||
                    text.contains("reject HostKey", ignoreCase = true) ->
                    HostKeyRejectedException()
                else -> IOException(SecretRedactor.redact(message ?: "The SFTP request failed.", listOf(password)))
            }
        }
    }
}
