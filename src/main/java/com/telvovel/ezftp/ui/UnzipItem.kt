package com.telvovel.ezftp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovel.ezftp.core.ListedFile

/** A destination folder row of the unzip dialog. */
class UnzipItem(
    private val items: List<ListedFile>,
    private val onEnter: (String, String) -> Unit,
) {
    /** Shows the folder name on a single line; a tap anywhere on the row enters the folder. */
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // Must be the same list the lazy list counts, or indexes fall out of range.
        val folder = items[index]
        // Clickable before padding keeps the inset tappable. Long names end in an ellipsis on one
        // line instead of wrapping.
        Text(
            text = folder.name,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(onEnter, folder) { EnterFolderAction(onEnter, folder) })
                    .padding(horizontal = 6.dp, vertical = 6.dp),
            color = LocalSkin.current.ink,
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
