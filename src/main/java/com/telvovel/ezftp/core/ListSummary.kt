package com.telvovel.ezftp.core

/** Wording for the folder listing summary line. */
object ListSummary {

    /**
     * Builds the summary line.
     * - No selection: counts of items in this folder (folders first, then files); a folder
     *   with no subfolders reads without a folder clause.
     *   e.g. "4 folders, 12 files. Total size: …" / "3 files. Total size: …".
     * - Selection: "Selected 1 file. Total size: …", "Selected 1 item. …",
     *   or "Selected N items. …". Size is the selected items' total.
     */
    fun line(
        folderCount: Int,
        fileCount: Int,
        /** Total size of the listed files, in this folder. */
        fileBytes: Long,
        /** A single file is selected. */
        selectedFile: Boolean,
        /** Total size of the selected items. */
        selectedBytes: Long,
        /** Number of selected items. */
        selectedCount: Int = if (selectedFile) 1 else 0,
    ): String {
        // Checked before selectedFile, so several selected items never read as one file.
        if (selectedCount > 1) {
            return "Selected $selectedCount items. Total size: ${Formatters.size(selectedBytes)}"
        }
        if (selectedFile) return "Selected 1 file. Total size: ${Formatters.size(selectedBytes)}"
        // One selected item without selectedFile is worded as an item.
        if (selectedCount == 1) return "Selected 1 item. Total size: ${Formatters.size(selectedBytes)}"
        val parts = buildList {
            if (folderCount > 0) add(if (folderCount == 1) "1 folder" else "$folderCount folders")
            // "N files" always when there are files -- and also when the folder counts nothing at all.
            if (fileCount > 0 || folderCount == 0) add(if (fileCount == 1) "1 file" else "$fileCount files")
        }
        // An empty folder reads "0 files. Total size: …"; one folder alone reads "1 folder. Total
        // size: …".
        return "${parts.joinToString(", ")}. Total size: ${Formatters.size(fileBytes)}"
    }
}
