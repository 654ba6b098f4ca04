/*
 * Helpers that walk a throwable's cause chain, used to read and classify FTP connection errors.
 */
package com.telvovel.ezftp.core

/**
 * Joins the non-null messages from outer to inner, so "a" caused by "b" gives "a b".
 */
fun throwableText(error: Throwable): String = buildList {
    var current: Throwable? = error
    while (current != null) {
        current.message?.let(::add)
        current = current.cause
    }
}.joinToString(" ")

/**
 * Checks this throwable as well as each of its causes.
 */
inline fun <reified T: Throwable> Throwable.hasCause(): Boolean {
    var current: Throwable? = this
    while (current != null) {
        if (current is T) {
            return true
        }
        current = current.cause
    }
    return false
}
