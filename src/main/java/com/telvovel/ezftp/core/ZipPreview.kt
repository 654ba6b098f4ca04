/*
 * Immutable summary: a file count, uncompressed byte total, and conflicting names.
 */
package com.telvovel.ezftp.core

data class ZipPreview(
    val fileCount: Int,
    val uncompressedBytes: Long,
    val conflicts: List<String>,
)
