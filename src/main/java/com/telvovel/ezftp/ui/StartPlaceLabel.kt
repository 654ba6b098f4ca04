/*
 * Shows a start place's label on a single line and cuts off any overflowing text with an ellipsis.
 */
package com.telvovel.ezftp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.telvovel.ezftp.core.StartPlace

@Composable
internal fun StartPlaceLabel(place: StartPlace) {
    Text(
        text = place.label,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
