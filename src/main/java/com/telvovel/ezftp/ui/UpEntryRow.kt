/*
 * Draws the ".." row with the up glyph, passes the date flag through and calls onUp when clicked.
 */
package com.telvovel.ezftp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.UpEntryRow(showDate: Boolean, onUp: () -> Unit) {
    FileRow("..", "", "", false, RowGlyph.UP, showDate, false, onUp)
}
