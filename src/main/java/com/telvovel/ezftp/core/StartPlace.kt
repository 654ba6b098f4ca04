package com.telvovel.ezftp.core

/**
 * A place the local pane can start from or jump to: a folder id and the label shown for it.
 */
data class StartPlace(val id: String, val label: String)
