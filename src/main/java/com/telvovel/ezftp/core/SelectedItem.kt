/*
 * Holds the id, name, folder flag and size of one selected entry.
 */
package com.telvovel.ezftp.core

data class SelectedItem(val id: String, val name: String, val directory: Boolean, val size: Long)
