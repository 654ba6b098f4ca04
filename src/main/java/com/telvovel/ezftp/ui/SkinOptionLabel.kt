/*
 * Labels a skin option by its name and adds a "current" marker when that option is the selected
 * one.
 */
package com.telvovel.ezftp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SkinOptionLabel(selected: Boolean, option: SkinId) {
    Text(if (selected) "${option.label}  ·  current" else option.label)
}
