/*
 * Confirm button for the system pane's text prompt, which sends the typed value to a callback
 * chosen by mode.
 */
package com.telvovel.ezftp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SystemPaneConfirmButton(
    valueState: MutableState<String>,
    mode: String,
    onMkdir: (String) -> Unit,
    onRename: (String) -> Unit,
    onJump: (String) -> Unit,
    askNameState: MutableState<String?>,
) {
    EzTextButton({ confirmSystemPaneAction(mode, onMkdir, onRename, onJump, valueState, askNameState) }) {
        Text("Confirm")
    }
}

private fun confirmSystemPaneAction(
    mode: String,
    onMkdir: (String) -> Unit,
    onRename: (String) -> Unit,
    onJump: (String) -> Unit,
    valueState: MutableState<String>,
    askNameState: MutableState<String?>,
) {
    val value = valueState.value
    // Clears the pending prompt state before the chosen callback runs.
    askNameState.value = null
    // Any mode other than "mkdir" or "rename" falls through to a jump. For example, mode "rename"
    // with value "a.txt" calls onRename("a.txt").
    when (mode) {
        "mkdir" -> onMkdir(value)
        "rename" -> onRename(value)
        else -> onJump(value)
    }
}
