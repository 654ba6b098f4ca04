package com.telvovel.ezftp.ui

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable

/** Outlined text field colours from the skin: ink on list paper, accent when focused. */
@Composable
internal fun ezTextFieldColors(): TextFieldColors {
    val skin = LocalSkin.current
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = skin.ink,
        unfocusedTextColor = skin.ink,
        focusedContainerColor = skin.list,
        unfocusedContainerColor = skin.list,
        cursorColor = skin.ink,
        focusedBorderColor = skin.accent,
        unfocusedBorderColor = skin.line,
        focusedLabelColor = skin.accent,
        unfocusedLabelColor = skin.muted,
    )
}
