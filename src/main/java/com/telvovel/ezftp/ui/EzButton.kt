package com.telvovel.ezftp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The skin's filled button: accent colour and the skin's corners. */
@Composable
internal fun EzButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val skin = LocalSkin.current
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(skin.corner),
        colors = ButtonDefaults.buttonColors(containerColor = skin.accent, contentColor = skin.onAccent),
        content = content,
    )
}
