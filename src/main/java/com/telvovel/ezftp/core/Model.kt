/*
 * Orders remote entries folders first, then by lowercase name.
 */
package com.telvovel.ezftp.core

import java.util.Locale

fun List<RemoteEntry>.sortedForDisplay(): List<RemoteEntry> = sortedWith(
    compareBy({ !it.directory }, { it.name.lowercase(Locale.US) }),
)
