/*
 * Receives byte progress; isCancelled defaults to false, and NOOP ignores all progress.
 */
package com.telvovel.ezftp.core

fun interface TransferListener {
    fun onBytes(transferred: Long, total: Long)

    fun isCancelled(): Boolean = false

    companion object {
        val NOOP = TransferListener { _, _ -> }
    }
}
