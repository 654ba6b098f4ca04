/*
 * Opens and drives one FTP or FTPS control connection and exposes it through the RemoteSession
 * operations. connect builds the client, sets timeouts and UTF-8, logs in, requires encrypted data
 * channels on FTPS, switches to binary mode and moves to the start directory; any failure
 * disconnects and is rethrown with the password redacted. Every data command enters passive mode
 * first. Transfers stream through StreamCopy, and the same thread then reads the server's closing
 * reply, so the control connection's replies stay matched to its commands.
 */
package com.telvovel.ezftp.core

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.cert.CertificateException
import java.time.Duration
import javax.net.ssl.SSLHandshakeException
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPClientConfig
import org.apache.commons.net.ftp.FTPConnectionClosedException
import org.apache.commons.net.ftp.FTPFile
import org.apache.commons.net.ftp.FTPReply
import org.apache.commons.net.ftp.FTPSClient

/** Real FTP/FTPS session. FTPS always uses explicit TLS and protected data channels. */
class FtpRemoteSession private constructor(
    private val client: FTPClient,
    override val protocol: Protocol
) : RemoteSession {

    companion object {
        fun connect(
            request: ConnectionRequest,
            secure: FtpsSocketConfig?,
            timeoutMs: Int
        ): FtpRemoteSession {
            // The char copy is zeroed in finally on both success and failure; the String made from
            // it is still used for login and for redacting error text.
            val passwordChars = request.passwordCopy()
            val password = String(passwordChars)
            var client: FTPClient? = null
            try {
                // The false argument selects explicit mode: the connection starts plain and is
                // upgraded with AUTH TLS.
                client = if (secure == null) FTPClient() else FTPSClient("TLS", false).apply {
                    // AUTH TLS is requested before authentication; protection is selected after login.
                    setTrustManager(secure.trustManager)
                    setHostnameVerifier(secure.hostnameVerifier)
                    // With endpoint checking on, the handshake itself rejects a certificate whose
                    // name does not fit the host.
                    setEndpointCheckingEnabled(true)
                }
                client.configure(FTPClientConfig(FTPClientConfig.SYST_UNIX))
                client.connectTimeout = timeoutMs
                client.defaultTimeout = timeoutMs
                client.controlEncoding = "UTF-8"
                client.autodetectUTF8 = true
                client.connect(request.host, request.port)
                // The socket timeout is set only after connect, because it applies to the socket
                // that connect opens.
                client.soTimeout = timeoutMs
                client.dataTimeout = Duration.ofMillis(timeoutMs.toLong())
                // connect returns even when the greeting is negative, for example 421, so the
                // reply code is checked here.
                if (!FTPReply.isPositiveCompletion(client.replyCode)) {
                    throw IOException("The server refused the connection.")
                }
                if (!client.login(request.username, password)) {
                    throw LoginFailedException()
                }
                if (client is FTPSClient) {
                    try {
                        // PBSZ 0 must come before PROT P; if either is refused, the session is
                        // dropped rather than sending data unencrypted.
                        client.execPBSZ(0)
                        client.execPROT("P")
                    } catch (error: Exception) {
                        throw IOException(
                            "The FTPS server refused to encrypt file transfers. " +
                                "EzFTP will not send files in the clear on an FTPS connection.",
                            error
                        )
                    }
                }
                client.setFileType(FTP.BINARY_FILE_TYPE)
                FtpKeepAlive.apply(client)
                client.bufferSize = 64 * 1024
                // A blank start directory becomes root, and root skips CWD entirely. Only a
                // non-root start can fail with StartDirectoryException.
                val start = request.remoteStartDirectory.ifBlank { "/" }
                val normalizedStart = RemotePaths.normalize(start)
                if (normalizedStart != "/" && !client.changeWorkingDirectory(normalizedStart)) {
                    throw StartDirectoryException(normalizedStart)
                }
                return FtpRemoteSession(client, request.protocol)
            } catch (error: Exception) {
                // Any error from disconnecting is swallowed, so the caller sees the original
                // failure.
                runCatching { if (client?.isConnected == true) client.disconnect() }
                throw mapFtpError(error, password)
            } finally {
                passwordChars.fill('\u0000')
            }
        }

        /**
         * Exception types the app already defines pass through unchanged. A certificate or
         * handshake failure is split by the text of its whole cause chain: for example, "No
         * subject alternative names present" gives TlsNameMismatchException, while any other
         * handshake failure gives TlsTrustException.
         */
        private fun mapFtpError(error: Exception, password: String): Exception {
            if (error is LoginFailedException || error is StartDirectoryException ||
                error is InsecureFtpBlockedException || error is TlsTrustException ||
                error is TlsNameMismatchException
            ) return error
            val safe = SecretRedactor.redact(throwableText(error), listOf(password))
            return when {
                error.hasCause<CertificateException>() ||
                    error.hasCause<SSLHandshakeException>() -> {
                    if (safe.contains("Hostname", true) ||
                        safe.contains("doesn't match", true) ||
                        safe.contains("No subject alternative", true) ||
                        safe.contains("No name matching", true) ||
                        safe.contains("No subjectAltNames", true)
                    ) {
                        TlsNameMismatchException(error)
                    } else {
                        TlsTrustException(error)
                    }
                }
                else -> {
                    // Only the top-level message is kept here, with the password removed; the
                    // cause chain is dropped.
                    val message = error.message ?: "The FTP request failed."
                    IOException(SecretRedactor.redact(message, listOf(password)))
                }
            }
        }
    }

    override fun pwd(): String = RemotePaths.normalize(client.printWorkingDirectory() ?: "/")

    override fun list(directory: String): List<RemoteEntry> {
        val path = RemotePaths.normalize(directory)
        client.enterLocalPassiveMode()
        // A null listing means the command failed, so the server's reply text becomes the error.
        val files = client.listFiles(path) ?: throw IOException(client.cleanReply("Could not list $path"))
        return files.mapNotNull { file ->
            val raw = file.name ?: return@mapNotNull null
            // A name that carries a path is cut to its last segment, for example "/pub/a.txt"
            // becomes "a.txt".
            val name = raw.substringAfterLast('/')
            if (name.isBlank() || name == "." || name == "..") return@mapNotNull null
            // Only names that SafeNames accepts go through RemotePaths.join; other names are
            // appended with a slash so the entry is still listed. Under root, name "x" gives "/x".
            val safe = SafeNames.isSafe(name)
            RemoteEntry(
                name = name,
                path = if (safe) RemotePaths.join(path, name) else if (path == "/") "/$name" else "$path/$name",
                directory = file.isDirectory,
                size = if (file.isDirectory) 0L else file.size,
                modifiedMillis = file.timestamp?.timeInMillis ?: 0L
            )
        }.sortedForDisplay()
    }

    override fun stat(path: String): RemoteEntry? {
        val normalized = RemotePaths.normalize(path)
        // Use MLST when it works; otherwise look the entry up in the parent listing.
        runCatching { client.mlistFile(normalized) }.getOrNull()?.takeIf { !it.name.isNullOrBlank() }?.let { file ->
            return RemoteEntry(
                RemotePaths.name(normalized),
                normalized,
                file.isDirectory,
                if (file.isDirectory) 0L else file.size,
                file.timestamp?.timeInMillis ?: 0L
            )
        }
        // If RemotePaths.parent gives null, stat reports no entry.
        val parent = RemotePaths.parent(normalized) ?: return null
        return list(parent).firstOrNull { it.name == RemotePaths.name(normalized) }
    }

    override fun download(remotePath: String, output: OutputStream, listener: TransferListener) {
        val path = RemotePaths.normalize(remotePath)
        client.setFileType(FTP.BINARY_FILE_TYPE)
        client.enterLocalPassiveMode()
        // A size of -1 is passed when stat finds no entry. It is asked before RETR, as the server
        // answers no command while it sends.
        val size = stat(path)?.size ?: -1L
        // A null stream means RETR was refused, and the reply explains why.
        val input = client.retrieveFileStream(path)
            ?: throw IOException(client.cleanReply("Could not download $path"))
        var cancelled = false
        try {
            StreamCopy.copy(input, output, size, listener)
        } catch (error: TransferCancelledException) {
            cancelled = true
            // The cancel is rethrown with just the file name, so callers can report which file
            // stopped.
            throw TransferCancelledException(RemotePaths.name(path))
        } finally {
            runCatching { input.close() }
            // The stream is closed before ABOR is sent, and ABOR is sent only on cancel. A cancel
            // rethrows, so it never reaches completePendingCommand: abort reads the transfer's
            // final reply and getReply the ABOR's own, which keeps the next command in step.
            if (cancelled) runCatching { client.abort(); client.getReply() }
        }
        // This reads the server's final transfer reply; if it is not a success, the download fails
        // even though all bytes were copied.
        if (!client.completePendingCommand()) throw IOException(client.cleanReply("The download did not finish"))
    }

    override fun upload(remotePath: String, input: InputStream, size: Long, listener: TransferListener) {
        val path = RemotePaths.normalize(remotePath)
        client.setFileType(FTP.BINARY_FILE_TYPE)
        client.enterLocalPassiveMode()
        val output = client.storeFileStream(path)
            ?: throw IOException(client.cleanReply("Could not upload $path"))
        var cancelled = false
        try {
            StreamCopy.copy(input, output, size, listener)
        } catch (error: TransferCancelledException) {
            cancelled = true
            // The cancel is rethrown with the file name, mirroring download.
            throw TransferCancelledException(RemotePaths.name(path))
        } finally {
            runCatching { output.close() }
            // Same order as download: close the stream first, then send one ABOR and read both
            // replies.
            if (cancelled) runCatching { client.abort(); client.getReply() }
        }
        // This reads the server's final reply to STOR; a negative reply fails the upload after the
        // copy.
        if (!client.completePendingCommand()) throw IOException(client.cleanReply("The upload did not finish"))
    }

    override fun abortTransfer() {
        // The transfer's own thread sends the one ABOR when it sees the cancel; another from here
        // would put the control connection's replies out of step.
    }

    override fun mkdir(path: String) {
        val normalized = RemotePaths.normalize(path)
        if (!client.makeDirectory(normalized)) throw IOException(client.cleanReply("Could not create $normalized"))
    }

    override fun delete(path: String) {
        val normalized = RemotePaths.normalize(path)
        // If stat finds no entry or finds a file, DELE is used; only a known directory gets RMD.
        val success = if (stat(normalized)?.directory == true) client.removeDirectory(normalized)
        else client.deleteFile(normalized)
        if (!success) throw IOException(client.cleanReply("Could not delete $normalized"))
    }

    override fun rename(from: String, to: String) {
        if (!client.rename(RemotePaths.normalize(from), RemotePaths.normalize(to))) {
            throw IOException(client.cleanReply("Could not rename"))
        }
    }

    /**
     * This checks only the local socket state and sends nothing; noop makes a real round trip to
     * the server.
     */
    override fun isAlive(): Boolean = client.isConnected

    override fun noop() {
        // A closed connection is reported before any command is tried.
        if (!client.isConnected) throw FTPConnectionClosedException("Connection closed")
        if (!client.sendNoOp()) throw IOException(client.cleanReply("NOOP failed"))
    }

    override fun close() {
        // Each step is wrapped on its own so that disconnect still runs when logout fails.
        runCatching { if (client.isConnected) client.logout() }
        runCatching { if (client.isConnected) client.disconnect() }
    }

    /**
     * Runs of whitespace collapse to one space and the text is cut to 180 characters, so "550  No
     * such\r\nfile" becomes "550 No such file". An empty reply uses the fallback.
     */
    private fun FTPClient.cleanReply(fallback: String): String =
        replyString?.trim().orEmpty().replace(Regex("\\s+"), " ").take(180).ifBlank { fallback }
}
