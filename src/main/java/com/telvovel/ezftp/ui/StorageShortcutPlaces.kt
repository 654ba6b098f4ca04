package com.telvovel.ezftp.ui

import com.telvovel.ezftp.core.StartPlace

/** The storage shortcuts (Download, Documents, DCIM, Internal storage, Imported files) among [places]. */
internal fun storageShortcutPlaces(places: List<StartPlace>): List<StartPlace> =
    places.filter { it.label in setOf("Download", "Documents", "DCIM", "Internal storage", "Imported files") }
