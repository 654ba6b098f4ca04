/*
 * Copies one stream into another in 64 KiB chunks, reporting the running byte count against the
 * caller's total, which is passed through and never compared with the bytes read.
 */
package com.telvovel.ezftp.core

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Shared chunked copy loop. Reports through [TransferListener] and honours
 * cancellation between chunks.
 */
internal object StreamCopy {

    const val BUFFER = 64 * 1024

    @Throws(IOException::class)
    fun copy(input: InputStream, output: OutputStream, total: Long, listener: TransferListener) {
        val buffer = ByteArray(BUFFER)
        var copied = 0L
        // Reporting 0 first means even an empty input produces one progress call.
        listener.onBytes(0L, total)
        while (true) {
            if (listener.isCancelled()) throw TransferCancelledException("")
            val read = input.read(buffer)
            if (read < 0) break
            // Checked again after the blocking read, so a cancel raised during it leaves that
            // chunk unwritten.
            if (listener.isCancelled()) throw TransferCancelledException("")
            output.write(buffer, 0, read)
            copied += read
            listener.onBytes(copied, total)
        }
        output.flush()
    }
}
