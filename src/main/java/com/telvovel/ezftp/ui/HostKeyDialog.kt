package com.telvovel.ezftp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.telvovel.ezftp.core.Fingerprints
import com.telvovel.ezftp.core.HostKeyChallenge

/** First SFTP connection to a server: the person confirms its key before it is saved. */
@Composable
internal fun HostKeyDialog(challenge: HostKeyChallenge, onAnswer: (Boolean) -> Unit) {
    // Closing the dialog without an answer counts as not trusting the key, so the waiting
    // connection is cancelled rather than left open.
    AlertDialog(
        onDismissRequest = { onAnswer(false) },
        confirmButton = { EzTextButton({ onAnswer(true) }) { Text("Trust") } },
        dismissButton = { EzTextButton({ onAnswer(false) }) { Text("Don't trust") } },
        title = { Text("Trust this server key?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "First connection to ${challenge.host}:${challenge.port}. Compare this " +
                        "${challenge.keyType} key fingerprint with the one your server shows:"
                )
                Text(Fingerprints.grouped(challenge.fingerprint), fontFamily = LocalSkin.current.pathFont)
                Text("Trust saves the key on this phone. If the key changes later, the connection is blocked.")
            }
        },
    )
}
