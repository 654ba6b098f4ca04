package com.telvovel.ezftp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovel.ezftp.core.AppState

/** The log box under the panes: every line of [AppState.log], scrolled to the newest. */
@Composable
internal fun LogBox(state: AppState) {
    val skin = LocalSkin.current
    // Reverse scrolling starts at the bottom, where the newest line is.
    Column(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .framed(skin.list)
            .verticalScroll(rememberScrollState(), reverseScrolling = true)
            .padding(horizontal = 4.dp, vertical = 2.dp)
            .testTag("log"),
    ) {
        state.log.forEach { line ->
            Text(line, color = skin.ink, fontSize = 11.sp, fontFamily = skin.pathFont)
        }
    }
}
