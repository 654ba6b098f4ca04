/*
 * Handles taps on the system pane. A long press sets the editing flag to true, and a plain tap
 * forcibly clears focus and hides the keyboard when one is present.
 */
package com.telvovel.ezftp.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

internal suspend fun PointerInputScope.detectSystemPaneTaps(
    editingState: MutableState<Boolean>,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
) {
    detectTapGestures(
        onLongPress = { editingState.value = true },
        onTap = { focusManager.clearFocus(force = true); keyboard?.hide() },
    )
}
