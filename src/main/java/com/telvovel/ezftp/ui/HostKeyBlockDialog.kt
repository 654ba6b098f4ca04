package com.telvovel.ezftp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.telvovel.ezftp.core.Copy
import com.telvovel.ezftp.core.Fingerprints
import com.telvovel.ezftp.core.HostKeyBlock

/** A changed SFTP server key: both fingerprints, and the way to forget the saved key. */
@Composable
internal fun HostKeyBlockDialog(block: HostKeyBlock, onForget: () -> Unit) {
    // Close only hides the dialog for this block; the connection stays blocked until the saved
    // key is forgotten.
    var closed by remember(block) { mutableStateOf(false) }
    if (closed) return
    AlertDialog(
        onDismissRequest = { closed = true },
        confirmButton = { EzTextButton(onForget) { Text("Forget saved key") } },
        dismissButton = { EzTextButton({ closed = true }) { Text("Close") } },
        title = { Text("Server key changed") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Key saved on this phone for ${block.host}:${block.port}${block.algorithm?.let { " ($it)" } ?: ""}:")
                Text(block.trustedFingerprint?.let { Fingerprints.grouped(it) } ?: "unknown", fontFamily = LocalSkin.current.pathFont)
                Text(Copy.hostKeyChanged(Fingerprints.grouped(block.seenFingerprint)))
            }
        },
    )
}
