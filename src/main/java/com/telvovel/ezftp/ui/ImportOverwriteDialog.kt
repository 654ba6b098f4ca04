package com.telvovel.ezftp.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Asks before an imported index.html replaces the one already in Imported files. */
@Composable
internal fun ImportOverwriteDialog(onReplace: () -> Unit, onKeep: () -> Unit) {
    AlertDialog(
        onDismissRequest = onKeep,
        confirmButton = { EzTextButton(onReplace) { Text("Replace") } },
        dismissButton = { EzTextButton(onKeep) { Text("Keep") } },
        title = { Text("Replace index.html?") },
        text = { Text("index.html is already in Imported files. Replace it with the file you shared?") },
    )
}
