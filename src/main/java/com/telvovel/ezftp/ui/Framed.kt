package com.telvovel.ezftp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Fills with [color] inside the skin's frame: a line-coloured border with the skin's corners, and
 * a light top and left edge where the skin is bevelled.
 */
@Composable
internal fun Modifier.framed(color: Color): Modifier {
    val skin = LocalSkin.current
    val shape = RoundedCornerShape(skin.corner)
    return this
        .clip(shape)
        .background(color, shape)
        .drawBehind {
            if (skin.bevel) {
                val inset = 1.5.dp.toPx()
                drawLine(Color.White, Offset(inset, inset), Offset(size.width - inset, inset), 1.dp.toPx())
                drawLine(Color.White, Offset(inset, inset), Offset(inset, size.height - inset), 1.dp.toPx())
            }
        }
        .border(1.dp, skin.line, shape)
}
