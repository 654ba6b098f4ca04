package com.telvovel.ezftp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.telvovel.ezftp.core.Formatters
import com.telvovel.ezftp.core.ZipPreview

/** What a ZIP import would write into Imported files, before anything is written. */
@Composable
internal fun ZipPreviewDialog(preview: ZipPreview, onImport: () -> Unit, onCancel: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { EzTextButton(onImport) { Text("Import") } },
        dismissButton = { EzTextButton(onCancel) { Text("Cancel") } },
        title = { Text("Import ZIP?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${preview.fileCount} files, ${Formatters.size(preview.uncompressedBytes)} unpacked, into Imported files.")
                // Clashing names are listed so the person sees which files would be replaced.
                if (preview.conflicts.isNotEmpty()) {
                    Text("Already in Imported files and replaced: ${preview.conflicts.joinToString(", ")}")
                }
            }
        },
    )
}
