/*
 * Immutable value pairing a name, two sizes and a destination label.
 */
package com.telvovel.ezftp.core

data class UnzipConflict(
    val name: String,
    val existingSize: Long,
    val newSize: Long,
    val destinationLabel: String,
)
