/*
 * Reads a shared content URI fully into memory under the import size cap, returning null when no
 * stream opens.
 */
package com.telvovel.ezftp

import android.net.Uri

import com.telvovel.ezftp.core.ImportLimits

internal fun MainActivity.readSharedBytes(uri: Uri): ByteArray? =
    contentResolver.openInputStream(uri)?.use { stream ->
        // Shared files are capped at 5 MiB.
        ImportLimits.readCapped(stream, ImportLimits.HTML_BYTES)
    }
