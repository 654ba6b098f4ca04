package com.telvovel.ezftp.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The skin's outlined button: ink text inside a line-coloured border. */
@Composable
internal fun EzOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val skin = LocalSkin.current
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(skin.corner),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = skin.ink),
        border = BorderStroke(1.dp, skin.line),
        content = content,
    )
}
