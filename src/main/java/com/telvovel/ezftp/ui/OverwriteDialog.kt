package com.telvovel.ezftp.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telvovel.ezftp.core.Copy
import com.telvovel.ezftp.core.OverwriteRequest

/** Asks before a transfer replaces a file of the same name. */
@Composable
internal fun OverwriteDialog(request: OverwriteRequest, onReplace: () -> Unit, onKeep: () -> Unit) {
    // Dismissing keeps the destination file, the choice that loses nothing.
    AlertDialog(
        onDismissRequest = onKeep,
        confirmButton = { EzTextButton(onReplace) { Text("Replace") } },
        dismissButton = { EzTextButton(onKeep) { Text("Keep") } },
        title = { Text("Replace ${request.fileName}?") },
        text = {
            Text(Copy.overwriteBody(request.fileName, request.existingSize, request.newSize, request.destinationLabel))
        },
    )
}
