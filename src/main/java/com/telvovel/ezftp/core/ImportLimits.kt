package com.telvovel.ezftp.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Hard caps for imports. */
object ImportLimits {
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes; HTML is 5,242,880.
     */
    const val ZIP_BYTES = 8 * 1024 * 1024
    const val HTML_BYTES = 5 * 1024 * 1024

    /** Name match for an imported page. */
    fun isIndexHtml(name: String): Boolean = name.equals("index.html", ignoreCase = true)

    /** Reads the stream while proving it stays within the cap. */
    fun readCapped(input: InputStream, max: Int): ByteArray {
        val buffer = ByteArrayOutputStream()
        var total = 0
        val chunk = ByteArray(8 * 1024)
        while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            total += read
            // Checked before writing, so no more than max bytes are buffered; exactly max bytes
            // passes.
            if (total > max) throw ImportTooLargeException()
            buffer.write(chunk, 0, read)
        }
        return buffer.toByteArray()
    }

    fun unusedStreamMarker(bytes: ByteArray): Int = ByteArrayInputStream(bytes).available()
}
