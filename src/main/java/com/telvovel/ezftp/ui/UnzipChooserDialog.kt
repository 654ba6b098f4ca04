package com.telvovel.ezftp.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovel.ezftp.core.ListedFile
import com.telvovel.ezftp.core.UnzipChooser
import com.telvovel.ezftp.core.zipFolderName

/**
 * Picks where a local .zip is unpacked: the folders of the browsed folder (a tap enters one), up,
 * the shortcuts, and whether to unpack into a new folder named after the archive.
 */
@Composable
internal fun UnzipChooserDialog(
    chooser: UnzipChooser,
    onEnter: (String, String) -> Unit,
    onUp: () -> Unit,
    onJump: (String) -> Unit,
    onToggleNewFolder: () -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    val folderRow = remember(chooser.folders, onEnter) { UnzipItem(chooser.folders, onEnter) }
    // The name of the new folder the controller makes for intoNewFolder.
    val stem = zipFolderName(chooser.zipName)
    val label = UnzipLabel(chooser, stem)
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { EzTextButton(onConfirm) { with(label) { invoke() } } },
        dismissButton = { EzTextButton(onCancel) { Text("Cancel") } },
        title = { Text("Unzip ${chooser.zipName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Destination: ${chooser.browseLabel}", fontFamily = LocalSkin.current.pathFont)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    MiniButton("Up", Modifier, 60.dp, onUp)
                    chooser.shortcuts.forEach { place -> MiniButton(place.label, Modifier, 120.dp, { onJump(place.id) }) }
                }
                if (chooser.folders.isEmpty()) {
                    Text("No folders here.", color = LocalSkin.current.muted)
                }
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
                    items(
                        chooser.folders.size,
                        UnzipKeyAt({ (it as ListedFile).id }, chooser.folders),
                        UnzipContentTypeAt(UnzipNullContentType, chooser.folders),
                    ) { index -> with(folderRow) { invoke(index) } }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = chooser.intoNewFolder, onCheckedChange = { onToggleNewFolder() })
                    Text("Into new folder $stem")
                }
            }
        },
    )
}
