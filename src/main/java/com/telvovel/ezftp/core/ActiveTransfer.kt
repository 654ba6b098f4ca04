/*
 * Immutable progress snapshot of one transfer within its queue.
 */
package com.telvovel.ezftp.core

data class ActiveTransfer(
    val kind: OverwriteKind,
    val fileName: String,
    val done: Long,
    val total: Long,
    val index: Int = 1,
    val queueSize: Int = 1,
)
