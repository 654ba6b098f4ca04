/*
 * One listing entry: identifier, name, folder flag, size, modification time.
 */
package com.telvovel.ezftp.core

data class ListedFile(
    val id: String,
    val name: String,
    val directory: Boolean,
    val size: Long,
    val modifiedMillis: Long,
)
