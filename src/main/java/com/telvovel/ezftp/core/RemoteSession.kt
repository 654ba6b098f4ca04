package com.telvovel.ezftp.core

import com.jcraft.jsch.SftpException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * A connected remote filesystem.
 */
interface RemoteSession : AutoCloseable {
    val protocol: Protocol
    fun isAlive(): Boolean
    @Throws(SftpException::class, IOException::class)
    fun pwd(): String
    fun list(directory: String): List<RemoteEntry>
    fun stat(path: String): RemoteEntry?
    fun download(remotePath: String, output: OutputStream, listener: TransferListener)
    fun upload(remotePath: String, input: InputStream, size: Long, listener: TransferListener)
    fun mkdir(path: String)
    fun rename(from: String, to: String)
    fun delete(path: String)

    /** Keeps the connection alive while idle. No-op by default. */
    @Throws(SftpException::class, IOException::class)
    fun noop() {}

    /** Aborts any in-flight upload or download. */
    fun abortTransfer()
}
