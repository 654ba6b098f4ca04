/*
 * Immutable value carrying a name with done and total counts.
 */
package com.telvovel.ezftp.core

data class UnzipProgress(
    val name: String,
    val done: Int,
    val total: Int,
)
