package com.telvovel.ezftp.core

/**
 * One opened folder on the local stack: its id and the label shown for it.
 */
data class LocalFrame(val id: String, val label: String)
