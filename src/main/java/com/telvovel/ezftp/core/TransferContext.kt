package com.telvovel.ezftp.core

/**
 * The selection defaults derive from the single-file fields, so callers passing only those get a
 * count of 0 or 1 and a matching folder flag.
 */
data class TransferContext(
    val phoneFileName: String?,
    val phoneFileIsDirectory: Boolean,
    val phoneFolderLabel: String?,
    val serverFileName: String?,
    val serverFileIsDirectory: Boolean,
    val serverFolderPath: String?,
    val connected: Boolean,
    val busy: Boolean,
    /** How many items are marked on the phone list (defaults to 1 when a phone file is set). */
    val phoneSelectedCount: Int = if (phoneFileName == null) 0 else 1,
    /** True if any marked phone item is a folder. */
    val phoneSelectedHasFolder: Boolean = phoneFileIsDirectory,
    /** How many items are marked on the server list. */
    val serverSelectedCount: Int = if (serverFileName == null) 0 else 1,
    val serverSelectedHasFolder: Boolean = serverFileIsDirectory
)
