package com.telvovel.ezftp.core

import java.util.Locale

/** Folders first, then by name ignoring case. */
fun List<ListedFile>.sortedForDisplay(): List<ListedFile> = sortedWith(
    compareBy({ !it.directory }, { it.name.lowercase(Locale.US) })
)
