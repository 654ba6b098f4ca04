package com.telvovel.ezftp.core

/**
 * A transfer operation that is waiting to be carried out.
 */
sealed class PendingTransfer {
    /** An upload of a local file to a remote path. */
    data class UploadFile(
        val fileId: String,
        val name: String,
        val size: Long,
        val remotePath: String,
        val destDir: String,
    ) : PendingTransfer()

    /** A download of a remote file into a local directory. */
    data class DownloadFile(
        val remotePath: String,
        val name: String,
        val size: Long,
        val relativeDir: String,
    ) : PendingTransfer()

    /**
     * Mkdir entries carry no size. As with the file variants, the local one names a relative
     * directory and the remote one a path.
     */
    data class LocalMkdir(val relativeDir: String, val name: String) : PendingTransfer()
    data class RemoteMkdir(val path: String, val name: String) : PendingTransfer()
}
