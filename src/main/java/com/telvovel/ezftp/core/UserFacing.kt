/*
 * Turns any throwable into one short sentence for display. describe walks the cause chain from the
 * outermost error inward and returns the text for the first type it recognises, either fixed
 * wording or a Copy helper fed with a field from that exception. If nothing in the chain matches,
 * it falls back to the outermost error's own message, redacted and shortened.
 */
package com.telvovel.ezftp.core

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object UserFacing {
    /**
     * The secrets collection is used only by the fallback, so recognised errors never consult it;
     * by default it is empty.
     */
    fun describe(error: Throwable, secrets: Collection<String> = emptyList()): String {
        var cause: Throwable? = error
        while (cause != null) {
            // Branches are tried in order, so an exception that matches two listed types gets the
            // earlier text. The when has no else, so an unlisted type drops through to the next
            // cause.
            when (cause) {
                is InsecureFtpBlockedException ->
                    return "Plain FTP stays off until you tick the warning that this connection is not encrypted."
                is HostKeyRejectedException ->
                    return "You did not trust this server key, so the connection was cancelled."
                is HostKeyChangedException ->
                    return Copy.hostKeyChanged(cause.offeredFingerprint)
                is TlsNameMismatchException ->
                    return "The server certificate does not match the host name you typed. The connection was not opened."
                is TlsTrustException ->
                    return "The secure connection stopped because the server certificate could not be verified. EzFTP does not bypass certificate checks."
                is LoginFailedException ->
                    return "Login failed. Check the username and password."
                is StartDirectoryException ->
                    return Copy.startDirectory(cause.path)
                is TransferCancelledException ->
                    return Copy.cancelled(cause.fileName)
                is FolderAccessExpiredException ->
                    return Copy.folderAccess(cause.label)
                is FolderAccessNeededException ->
                    return Copy.noFolderAccess(cause.label)
                is ZipRejectedException ->
                    return cause.reason
                is FolderBlockedException ->
                    return "Android blocks apps from this folder"
                is ImportTooLargeException ->
                    return "That file is larger than EzFTP will import in one step."
                is UnsafeFileNameException ->
                    return "The file name ${cause.fileName} cannot be used."
                is UnknownHostException ->
                    return Copy.unknownHost(cause.message ?: "that host")
                is ConnectException, is SocketTimeoutException ->
                    return "Could not open a connection to the server. Check the address, port, and network."
            }
            // Ends on the first null cause; a wrapped LoginFailedException beneath an unlisted
            // wrapper is still found here.
            cause = cause.cause
        }
        // The fallback reads only the outermost error's message, never a cause's, and redacts it
        // before cutting it to 180 characters. A 300-character message keeps its first 180
        // redacted characters after the fixed prefix. A null message makes the prefix appear
        // twice.
        return "The request did not finish. ${
            SecretRedactor.redact(error.message ?: "The request did not finish.", secrets).take(180)
        }"
    }
}
