/*
 * Holds the caps for one archive (file count, total and per-entry uncompressed bytes, archive
 * size) along with a label for display; the companion supplies two fixed presets.
 */
package com.telvovel.ezftp.core

data class ZipLimits(
    val maxFiles: Int,
    val maxTotalUncompressed: Long,
    val maxEntry: Long,
    val maxArchiveBytes: Long,
    val sizeLabel: String,
) {
    /**
     * 8L shl 20 is 8 × 1,048,576 = 8,388,608 bytes. IMPORT's per-entry cap is half its total,
     * while LOCAL's per-entry cap equals its total.
     */
    companion object {
        // Limits for imported archives: 64 files, 8 MB.
        val IMPORT = ZipLimits(
            maxFiles = 64,
            maxTotalUncompressed = 8L shl 20,
            maxEntry = 4L shl 20,
            maxArchiveBytes = 8L shl 20,
            sizeLabel = "8 MB",
        )

        // Limits for local archives: 500 files, 200 MB.
        val LOCAL = ZipLimits(
            maxFiles = 500,
            maxTotalUncompressed = 200L shl 20,
            maxEntry = 200L shl 20,
            maxArchiveBytes = 200L shl 20,
            sizeLabel = "200 MB",
        )
    }
}
