package com.telvovel.ezftp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telvovel.ezftp.core.UnzipChooser

/** Label of the unzip button. */
internal class UnzipLabel(
    private val chooser: UnzipChooser,
    private val stem: String,
) {
    /** Picks the label from the chosen mode, so the button names the destination. */
    @Composable
    fun RowScope.invoke() {
        // The stem is shown as given. With stem "photos" the label reads "Unzip into photos";
        // otherwise the stem is unused.
        Text(if (chooser.intoNewFolder) "Unzip into $stem" else "Unzip here")
    }
}
