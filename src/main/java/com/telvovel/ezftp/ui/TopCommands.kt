package com.telvovel.ezftp.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.telvovel.ezftp.core.AppState

/** The command bar above the panes; Stop is offered only while a transfer runs. */
@Composable
internal fun TopCommands(
    state: AppState,
    onCancel: () -> Unit,
    onShowProfiles: () -> Unit,
    onShowConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onReconnect: () -> Unit,
    onShowOptions: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MiniButton("Connect", Modifier.testTag("connect"), 72.dp, onShowConnect)
        MiniButton("Servers", Modifier.testTag("servers"), 72.dp, onShowProfiles)
        MiniButton("Disconnect", Modifier.testTag("disconnect"), 88.dp, onDisconnect)
        MiniButton("Reconnect", Modifier.testTag("reconnect"), 88.dp, onReconnect)
        MiniButton("Options", Modifier.testTag("options"), 72.dp, onShowOptions)
        if (state.transfer != null) {
            MiniButton("Stop", Modifier.testTag("stop"), 56.dp, onCancel)
        }
    }
}
