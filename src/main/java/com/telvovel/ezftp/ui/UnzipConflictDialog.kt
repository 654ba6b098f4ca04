package com.telvovel.ezftp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.telvovel.ezftp.core.Copy
import com.telvovel.ezftp.core.UnzipChoice
import com.telvovel.ezftp.core.UnzipConflict

/** An archive member that would replace a file at the unzip destination. */
@Composable
internal fun UnzipConflictDialog(conflict: UnzipConflict, onAnswer: (UnzipChoice) -> Unit) {
    AlertDialog(
        onDismissRequest = { onAnswer(UnzipChoice.CANCEL) },
        confirmButton = {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                EzTextButton({ onAnswer(UnzipChoice.OVERWRITE) }) { Text("Overwrite") }
                EzTextButton({ onAnswer(UnzipChoice.SKIP) }) { Text("Skip") }
                EzTextButton({ onAnswer(UnzipChoice.OVERWRITE_ALL) }) { Text("Overwrite all") }
                EzTextButton({ onAnswer(UnzipChoice.CANCEL) }) { Text("Cancel") }
            }
        },
        title = { Text("Replace ${conflict.name}?") },
        text = {
            Text(Copy.overwriteBody(conflict.name, conflict.existingSize, conflict.newSize, conflict.destinationLabel))
        },
    )
}
