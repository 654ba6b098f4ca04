package com.telvovel.ezftp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A small framed command button of fixed [width], as on the command bar and the panes' sides. */
@Composable
internal fun MiniButton(
    label: String,
    modifier: Modifier = Modifier,
    width: Dp = 64.dp,
    onClick: () -> Unit,
) {
    val skin = LocalSkin.current
    Box(
        modifier
            .width(width)
            .heightIn(min = 32.dp)
            .framed(skin.button)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = skin.buttonText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
