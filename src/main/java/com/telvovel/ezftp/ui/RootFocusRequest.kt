/*
 * Asks the root focus requester for focus and discards any exception the request throws.
 */
package com.telvovel.ezftp.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.requestRootFocus(rootFocus: FocusRequester) {
    runCatching { rootFocus.requestFocus() }
}
