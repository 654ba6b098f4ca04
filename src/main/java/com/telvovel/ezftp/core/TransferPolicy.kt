/*
 * Turns a TransferContext into a TransferSummary for display: placeholder labels for missing
 * names, whether upload and download may start, and a hint line for each direction. The allowed
 * checks and the hint chains test the same conditions. A hint therefore either explains why a
 * direction is blocked or describes what the enabled transfer will do. Within each chain the first
 * matching condition wins, so the order of branches decides which reason the user sees.
 */
package com.telvovel.ezftp.core

object TransferPolicy {
    /**
     * Placeholders replace only null values; a blank folder path passes through unchanged as the
     * label but still blocks the transfer that needs it.
     */
    fun summarize(context: TransferContext): TransferSummary =
        TransferSummary(
            phoneFile = context.phoneFileName ?: "None selected",
            phoneFolder = context.phoneFolderLabel ?: "No folder open",
            serverFile = context.serverFileName ?: "None selected",
            serverFolder = context.serverFolderPath ?: "Not connected",
            canUpload = uploadAllowed(context),
            canDownload = downloadAllowed(context),
            uploadHint = uploadHint(context),
            downloadHint = downloadHint(context),
        )

    // A single selected item must carry a usable name; several items are checked elsewhere.
    fun uploadAllowed(context: TransferContext): Boolean =
        !context.busy &&
            context.connected &&
            context.phoneSelectedCount > 0 &&
            (context.phoneSelectedCount != 1 || context.phoneFileName?.let(SafeNames::isSafe) == true) &&
            !context.serverFolderPath.isNullOrBlank()

    /**
     * Mirrors uploadAllowed with the directions swapped. For example, busy false, connected,
     * serverSelectedCount 3 and phoneFolderLabel "Downloads" give true without looking at
     * serverFileName.
     */
    fun downloadAllowed(context: TransferContext): Boolean =
        !context.busy &&
            context.connected &&
            context.serverSelectedCount > 0 &&
            (context.serverSelectedCount != 1 || context.serverFileName?.let(SafeNames::isSafe) == true) &&
            !context.phoneFolderLabel.isNullOrBlank()

    /**
     * Busy outranks every other reason. When uploadAllowed is true, none of the earlier branches
     * match, so the result is always one of the last three messages.
     */
    fun uploadHint(context: TransferContext): String = when {
        context.busy -> "Wait for the current transfer to finish, or cancel it."
        !context.connected -> "Connect to a server before uploading."
        context.phoneSelectedCount <= 0 ->
            "Select a file to mark it. Selecting a file does not start a transfer."
        // A count of one with a null name is treated like no selection, so the message repeats the
        // one above.
        context.phoneSelectedCount == 1 && context.phoneFileName == null ->
            "Select a file to mark it. Selecting a file does not start a transfer."
        context.phoneSelectedCount == 1 &&
            context.phoneFileName?.let(SafeNames::isSafe) == false ->
            "The phone file name cannot be used on the server."
        // Checked after the name checks, so an unsafe name is reported before a missing server
        // folder.
        context.serverFolderPath.isNullOrBlank() -> "Open a folder on the server."
        // phoneSelectedHasFolder only changes the wording here; the multi-item else branch does
        // not say whether folders are included.
        context.phoneSelectedCount == 1 && !context.phoneSelectedHasFolder ->
            "Upload ${context.phoneFileName} to ${context.serverFolderPath}. " +
                "This replaces a file of the same name only after you confirm."
        context.phoneSelectedCount == 1 && context.phoneSelectedHasFolder ->
            "Upload folder ${context.phoneFileName} to ${context.serverFolderPath}, " +
                "including the files inside it. This replaces a file of the same name " +
                "only after you confirm."
        else -> "Upload ${context.phoneSelectedCount} items to " +
            "${context.serverFolderPath}. This replaces a file of the same name " +
            "only after you confirm."
    }

    /**
     * Unlike uploadHint, the missing destination folder is reported before any selection problem,
     * even though downloadAllowed checks it last.
     */
    fun downloadHint(context: TransferContext): String = when {
        context.busy -> "Wait for the current transfer to finish, or cancel it."
        !context.connected -> "Connect to a server before downloading."
        context.phoneFolderLabel.isNullOrBlank() -> "Open a phone folder before downloading."
        context.serverSelectedCount <= 0 ->
            "Select a server file. Selecting a file does not start a transfer."
        context.serverSelectedCount == 1 && context.serverFileName == null ->
            "Select a server file. Selecting a file does not start a transfer."
        // The == false test matches only a non-null name that fails SafeNames.isSafe; the null
        // case is caught one branch above.
        context.serverSelectedCount == 1 &&
            context.serverFileName?.let(SafeNames::isSafe) == false ->
            "This server file name cannot be saved on the phone."
        context.serverSelectedCount == 1 && !context.serverSelectedHasFolder ->
            "Download ${context.serverFileName} into ${context.phoneFolderLabel}. " +
                "This replaces a file of the same name only after you confirm."
        context.serverSelectedCount == 1 && context.serverSelectedHasFolder ->
            "Download folder ${context.serverFileName} into ${context.phoneFolderLabel}, " +
                "including the files inside it. This replaces a file of the same name " +
                "only after you confirm."
        else -> "Download ${context.serverSelectedCount} items into " +
            "${context.phoneFolderLabel}. This replaces a file of the same name " +
            "only after you confirm."
    }
}
