/*
 * Decides whether a failure is a dropped connection. It walks the throwable and its causes,
 * matching socket or FTP-closed types, or lowercase message phrases.
 */
package com.telvovel.ezftp.core

import java.net.SocketException

import org.apache.commons.net.ftp.FTPConnectionClosedException

object ConnectionDrop {
    fun isRecoverable(error: Throwable): Boolean {
        var current: Throwable? = error
        while (current != null) {
            if (current is SocketException || current is FTPConnectionClosedException) return true
            val message = current.message?.lowercase().orEmpty()
            // 421 counts at message start or after a space, as in "reply 421".
            if ("connection abort" in message || "broken pipe" in message ||
                "connection reset" in message || "connection closed" in message ||
                "control connection" in message || " 421" in message || message.startsWith("421")
            ) return true
            current = current.cause
        }
        return false
    }
}
