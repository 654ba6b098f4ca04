/*
 * Immutable value describing one remote file or directory, with modification time in milliseconds.
 */
package com.telvovel.ezftp.core

data class RemoteEntry(
    val name: String,
    val path: String,
    val directory: Boolean,
    val size: Long,
    val modifiedMillis: Long
)
