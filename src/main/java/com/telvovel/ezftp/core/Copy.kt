/*
 * Keeps every user-facing message in one object, some as constants and some as functions that
 * insert a name, host, port, size or fingerprint. Only cancelled changes its wording based on its
 * argument. The others insert their values unchanged. overwriteBody formats byte counts through
 * Formatters.size, and connected takes the protocol label from ProtocolDefaults.label, so these
 * two texts depend on those helpers.
 */
package com.telvovel.ezftp.core

/**
 * Every sentence a user can read, in one place.
 */
object Copy {

    const val partialCancel = "Transfer cancelled. A partial file may remain in the destination."

    /**
     * isBlank also matches whitespace-only names, so cancelled(" ") returns partialCancel rather
     * than a sentence with an empty name.
     */
    fun cancelled(name: String): String = if (name.isBlank()) partialCancel
    else "Transfer of $name cancelled. A partial file may remain in the destination."

    const val ftpCheckbox = "Use insecure FTP for this server"

    const val unchanged = "The destination file was left unchanged."

    const val waitForTransfer = "Wait for the current transfer to finish, or cancel it."

    const val disconnected =
        "Connect to a server to see its files. Nothing is uploaded or downloaded until you tap a transfer button."

    const val emptyFolder = "This folder is empty."

    const val selectDoesNotTransfer =
        "Select a file to mark it. Selecting a file does not start a transfer."

    const val folderTransferUnavailable =
        "Folder transfer is not in this version. Open the folder and transfer one file."

    const val importedReady =
        "index.html is in Imported files and selected. Open a server folder and tap Upload when you want to send it. Nothing is sent yet."

    const val passwordNeeded =
        "Enter the password for this server. EzFTP does not have one saved for it."

    const val loginFailed = "Login failed. Check the username and password."

    /**
     * The protocol is shown through ProtocolDefaults.label, not its enum name, followed by the
     * host exactly as given.
     */
    fun connected(protocol: Protocol, host: String): String =
        "Connected to ${ProtocolDefaults.label(protocol)} $host."

    const val ftpConnected =
        "This FTP connection is not encrypted. Password and files travel in the clear."

    const val sftpConnected = "SFTP. This server key matches the key saved on this phone."

    const val ftpsConnected =
        "Explicit FTPS. EzFTP checked the certificate and encrypts file transfers (PROT P)."

    const val ftpBanner =
        "Plain FTP is not encrypted. Your password and files can be read by anyone who can see this network. Prefer FTPS or SFTP when the server allows it."

    /**
     * editorError returns this when the protocol is FTP without the opt-in. It is reached only
     * after host, port and user name have passed, so the user fixes those fields first.
     */
    const val ftpBlocked =
        "Plain FTP stays off until you tick the warning that this connection is not encrypted."

    const val tlsFailed =
        "The secure connection stopped because the server certificate could not be verified. EzFTP does not bypass certificate checks."

    const val tlsName =
        "The server certificate does not match the host name you typed. The connection was not opened."

    /**
     * The three sentences are joined with trailing spaces so they read as one paragraph. The
     * fingerprint is inserted verbatim, with no formatting.
     */
    fun hostKeyChanged(fingerprint: String): String =
        "The server key changed, so the connection was blocked. The server offered $fingerprint. " +
            "If you reinstalled the server yourself, remove the saved key and connect again to review the new fingerprint. " +
            "EzFTP will not replace a changed key on its own."

    const val hostKeyRejected = "You did not trust this server key, so the connection was cancelled."

    const val phoneHomeHint =
        "EzFTP only sees folders you choose and files you import. It does not browse the whole phone."

    fun importNameRejected(name: String): String =
        "EzFTP imports a single file named index.html. This file is named $name."

    /**
     * Host and port are joined with a colon, so a host h on port 2121 reads "h:2121".
     */
    fun cannotConnect(host: String, port: Int): String =
        "Could not connect to $host:$port. Check the address, the port, and that the server is running."

    fun unknownHost(host: String): String =
        "Could not find $host. Check the name and your network connection."

    fun startDirectory(path: String): String =
        "Could not open the start folder $path on the server. Edit the connection and choose a folder that exists."

    fun folderAccess(label: String): String =
        "EzFTP no longer has access to $label. Choose the folder again. Nothing on the phone was deleted."

    /**
     * Unlike folderAccess, this text has no closing period and does not say that nothing was
     * deleted.
     */
    fun noFolderAccess(label: String): String = "No access to $label. Tap Grant access"

    fun destinationIsFolder(name: String): String =
        "A folder named $name is already in the destination. EzFTP will not replace a folder."

    /**
     * Both sizes go through Formatters.size. The existing size sits in parentheses after the
     * destination, and the new size follows in its own sentence, so a 2048-byte existing file and
     * a 4096-byte new one show both values.
     */
    fun overwriteBody(
        fileName: String,
        existingSize: Long,
        newSize: Long,
        destination: String,
    ): String =
        "$fileName already exists in $destination (${Formatters.size(existingSize)}). " +
            "The selected file is ${Formatters.size(newSize)}. Replace the destination file?"

    /**
     * uploaded and downloaded insert the name with no blank check, unlike cancelled.
     */
    fun uploaded(name: String): String = "Uploaded $name."
    fun downloaded(name: String): String = "Downloaded $name."
}
