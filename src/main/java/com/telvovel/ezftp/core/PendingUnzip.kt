package com.telvovel.ezftp.core

import java.nio.file.Path

/** State carried across the overwrite-confirmation sequence for one ZIP import. */
internal data class PendingUnzip(
    val source: Path,
    val zipName: String,
    val destinationId: String,
    val destinationLabel: String,
    val entries: List<ZipPlanEntry>,
    val resolved: MutableSet<String> = mutableSetOf(),
    val skipped: MutableSet<String> = mutableSetOf(),
    var overwriteAll: Boolean = false,
)
