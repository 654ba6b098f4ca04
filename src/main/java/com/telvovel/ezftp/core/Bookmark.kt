/*
 * A bookmark URI string paired with its display label.
 */
package com.telvovel.ezftp.core

data class Bookmark(val uri: String, val label: String)
