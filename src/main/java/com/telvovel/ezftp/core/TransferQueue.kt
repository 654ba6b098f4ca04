/*
 * Builds the user-facing text for a queued transfer: a progress line for the current file and one
 * sentence once the queue ends. Both functions treat any OverwriteKind other than UPLOAD as a
 * download.
 */
package com.telvovel.ezftp.core

/**
 * Wording for a transfer queue: the progress line and the final summary.
 */
object TransferQueue {

    fun progressLine(
        kind: OverwriteKind,
        fileName: String,
        done: Long,
        total: Long,
        index: Int,
        queueSize: Int,
    ): String {
        val verb = if (kind == OverwriteKind.UPLOAD) "Uploading" else "Downloading"
        // A total of zero or less means the size is unknown, so only the bytes done are shown.
        val size = if (total > 0) "${Formatters.size(done)} of ${Formatters.size(total)}"
        else Formatters.size(done)
        // Index is printed as given. For example, index 2, queueSize 5 and upload of a.txt give
        // "File 2 of 5 · Uploading a.txt" followed by the size.
        val position = if (queueSize > 1) "File $index of $queueSize · " else ""
        return "$position$verb $fileName $size"
    }

    fun summarize(outcome: QueueOutcome): String {
        val past = if (outcome.kind == OverwriteKind.UPLOAD) "Uploaded" else "Downloaded"
        val verb = if (outcome.kind == OverwriteKind.UPLOAD) "uploaded" else "downloaded"

        // Cases run in order: clean single file, nothing done, clean batch, all skipped, then a
        // mixed tally.
        if (outcome.failed == 0 && outcome.skipped == 0 && outcome.completed == 1) {
            return "226 Transfer complete. $past ${outcome.singleName ?: "the file"}."
        }
        if (outcome.failed == 0 && outcome.skipped == 0 && outcome.completed == 0) {
            return "Nothing was $verb."
        }
        if (outcome.failed == 0 && outcome.skipped == 0) {
            return "226 Transfer complete. $past ${outcome.completed} files."
        }
        if (outcome.completed == 0 && outcome.failed == 0 && outcome.skipped > 0) {
            return "The destination file was left unchanged."
        }
        // For example, 3 completed, 1 skipped and 2 failed named a and b give "Finished: 3
        // uploaded, 1 skipped, 2 failed. a, b".
        return buildString {
            append("Finished: ${outcome.completed} $verb")
            if (outcome.skipped > 0) append(", ${outcome.skipped} skipped")
            if (outcome.failed > 0) append(", ${outcome.failed} failed")
            append('.')
            if (outcome.failedNames.isNotEmpty()) append(" ${outcome.failedNames.joinToString(", ")}")
        }
    }
}
