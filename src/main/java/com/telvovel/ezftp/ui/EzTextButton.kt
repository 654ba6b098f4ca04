package com.telvovel.ezftp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The skin's text button, drawn in the accent colour. */
@Composable
internal fun EzTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val skin = LocalSkin.current
    TextButton(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(skin.corner),
        colors = ButtonDefaults.textButtonColors(contentColor = skin.accent),
        content = content,
    )
}
