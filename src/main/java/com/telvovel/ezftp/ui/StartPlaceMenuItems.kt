/*
 * Fills a dropdown menu with one item per start place, and a tap on an item turns into a jump.
 * Each tap first closes the menu through the shared state, forcibly clears focus and hides the
 * keyboard if one is present. Only then does it call onJump.
 */
package com.telvovel.ezftp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.telvovel.ezftp.core.LocalIds
import com.telvovel.ezftp.core.StartPlace

@Composable
private fun ColumnScope.StartPlaceMenuItems(
    places: List<StartPlace>,
    menuState: MutableState<Boolean>,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    onJump: (String) -> Unit,
) {
    // With no places, a single placeholder item is shown that only closes the menu, and the loop
    // below adds nothing.
    if (places.isEmpty()) {
        DropdownMenuItem(
            text = { Text("No EZ FTP places yet") },
            onClick = { menuState.value = false },
        )
    }
    for (place in places) {
        DropdownMenuItem(
            text = { StartPlaceLabel(place) },
            onClick = {
                menuState.value = false
                focusManager.clearFocus(force = true)
                keyboard?.hide()
                // Places with an "abs:" id jump to their absolute path, others by label
                onJump(if (place.id.startsWith("abs:")) LocalIds.absPath(place.id) else place.label)
            },
        )
    }
}
