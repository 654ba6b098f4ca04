/*
 * Draws the ".." entry of a lazy list as one full-width line of text in the current skin's ink
 * colour, and calls onUp when tapped.
 */
package com.telvovel.ezftp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The ".." row; clicking it steps one level up. */
internal class ParentRow(
    private val onUp: () -> Unit,
) {
    /**
     * Because this is an extension on LazyItemScope, it can only be called inside a lazy list
     * item.
     */
    @Composable
    fun LazyItemScope.invoke() {
        // clickable comes before padding in the modifier chain, so the 6dp padding is part of the
        // tap target.
        Text(
            "..",
            modifier = Modifier.fillMaxWidth().clickable(onClick = onUp).padding(6.dp),
            color = LocalSkin.current.ink,
            fontSize = 14.sp,
        )
    }
}
