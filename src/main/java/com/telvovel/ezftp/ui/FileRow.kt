package com.telvovel.ezftp.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovel.ezftp.R

/**
 * One listing row: glyph, name, size and (when [showDate]) date, in the columns of the pane's
 * header. A row that is not [enabled] is drawn in the muted colour.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FileRow(
    name: String,
    size: String,
    date: String,
    selected: Boolean,
    glyph: RowGlyph,
    showDate: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    val skin = LocalSkin.current
    val textColor = if (selected) skin.onSelection else if (enabled) skin.ink else skin.muted
    // Skins with outlined icons draw the _outline form of each row icon.
    val icon = when (glyph) {
        RowGlyph.UP -> if (skin.outlinedIcons) R.drawable.ic_up_outline else R.drawable.ic_up
        RowGlyph.FOLDER -> if (skin.outlinedIcons) R.drawable.ic_folder_outline else R.drawable.ic_folder
        RowGlyph.FILE -> if (skin.outlinedIcons) R.drawable.ic_file_outline else R.drawable.ic_file
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) skin.selection else Color.Transparent)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 20 dp glyph and the 52 dp and 96 dp columns match the pane's header.
        Image(painterResource(icon), null, Modifier.size(20.dp))
        Text(
            name,
            color = textColor,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).padding(start = 4.dp),
        )
        Text(size, color = textColor, fontSize = 12.sp, maxLines = 1, modifier = Modifier.width(52.dp))
        if (showDate) {
            Text(date, color = textColor, fontSize = 12.sp, maxLines = 1, modifier = Modifier.width(96.dp))
        }
    }
}
