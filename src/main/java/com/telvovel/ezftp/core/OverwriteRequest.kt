package com.telvovel.ezftp.core

/** A confirmation to wait on before overwriting a file. */
data class OverwriteRequest(
    val kind: OverwriteKind,
    val fileName: String,
    val existingSize: Long,
    val newSize: Long,
    val destinationLabel: String,
    /** Local source id for uploads / HTML previews. */
    val localFileId: String?,
    /** Remote source path for downloads. */
    val remotePath: String?,
    /** Download destination directory id. */
    val localDirectoryId: String?,
)
