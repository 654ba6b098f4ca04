package com.telvovel.ezftp.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telvovel.ezftp.core.Copy

/** A folder needs storage access: offers Grant access. */
@Composable
internal fun StorageAccessDialog(folder: String?, onGrant: () -> Unit, onDismiss: () -> Unit) {
    // The prompt closes before the grant starts; the Grant access button below the panes stays
    // while access is still needed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { EzTextButton({ onDismiss(); onGrant() }) { Text("Grant access") } },
        dismissButton = { EzTextButton(onDismiss) { Text("Cancel") } },
        title = { Text("Storage access") },
        text = { Text(Copy.noFolderAccess(folder ?: "this folder")) },
    )
}
