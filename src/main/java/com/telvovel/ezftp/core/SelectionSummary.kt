/*
 * Builds the status-bar label for a selection from its file, folder and byte totals, with wording
 * that depends on which kinds are selected and singular or plural counts.
 */
package com.telvovel.ezftp.core

data class SelectionSummary(
    val count: Int,
    val fileCount: Int,
    val folderCount: Int,
    val totalBytes: Long
) {
    fun barLabel(): String =
        if (count == 0) "None selected" else buildString {
            // Mixed selections name both kinds, with count shown as given, e.g. 3 files and 1
            // folder give "4 selected (3 files, 1 folder)".
            if (folderCount > 0 && fileCount > 0) {
                append("$count selected ($fileCount ${if (fileCount == 1) "file" else "files"}, ")
                append("$folderCount ${if (folderCount == 1) "folder" else "folders"})")
            } else if (folderCount > 0 && fileCount == 0) {
                append(if (folderCount == 1) "1 folder selected" else "$folderCount folders selected")
            } else {
                append(if (count == 1) "1 file selected" else "$count files selected")
            }
            // The size suffix is left off when the total is zero.
            if (totalBytes > 0) append(" · ${Formatters.size(totalBytes)}")
        }
}
