package com.telvovel.ezftp.ui

import com.telvovel.ezftp.core.AppState
import com.telvovel.ezftp.core.LocalIds

/**
 * The local pane's path text: the absolute path of a folder opened by path, otherwise the labels
 * of the open folders joined with "/"; empty when no folder is open.
 */
internal fun localPath(state: AppState): String {
    val top = state.localStack.lastOrNull() ?: return ""
    return if (LocalIds.isAbs(top.id)) LocalIds.absPath(top.id) else state.localStack.joinToString("/") { it.label }
}
