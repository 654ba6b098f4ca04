package com.telvovel.ezftp.core

data class QueueOutcome(
    val completed: Int,
    val failed: Int,
    val skipped: Int,
    val failedNames: List<String>,
    val kind: OverwriteKind,
    /** Name of the single item this outcome describes, if any. */
    val singleName: String? = null,
) {
    /**
     * Recomputed from the three counts on every read. failedNames is not included.
     */
    val total: Int get() = completed + failed + skipped
}
