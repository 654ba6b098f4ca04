@file:JvmName("SafeZipKt")

package com.telvovel.ezftp.core

/** "session-bundle.zip" -> "session-bundle"; anything unusable becomes a safe default. */
fun zipFolderName(fileName: String): String {
    // A name without a dot is kept whole, and "a.tar.gz" gives "a.tar".
    val stem = fileName.substringBeforeLast('.', fileName).trim()
    return if (SafeNames.isSafe(stem)) stem else "unzipped"
}
