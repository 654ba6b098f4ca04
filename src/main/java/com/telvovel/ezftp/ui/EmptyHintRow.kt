/*
 * Shows the given hint as one lazy list item: 14 sp text in the current skin's ink colour with 8
 * dp of padding.
 */
package com.telvovel.ezftp.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun LazyItemScope.EmptyHintRow(emptyHint: String) {
    Text(
        text = emptyHint,
        color = LocalSkin.current.ink,
        fontSize = 14.sp,
        modifier = Modifier.padding(8.dp),
    )
}
