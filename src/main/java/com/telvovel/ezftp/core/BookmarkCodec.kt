/*
 * Turns bookmarks into text and back, one per line, with URI and label each encoded as unpadded
 * URL-safe Base64 and joined by a tab. Base64 has no tabs or newlines, so fields never clash.
 */
package com.telvovel.ezftp.core

import java.util.Base64

object BookmarkCodec {
    fun encode(bookmarks: List<Bookmark>): String =
        bookmarks.joinToString("\n") { b ->
            listOf(b.uri, b.label).joinToString("\t") { v ->
                Base64.getUrlEncoder().withoutPadding().encodeToString(v.toByteArray(Charsets.UTF_8))
            }
        }

    fun decode(text: String): List<Bookmark> =
        if (text.isBlank()) emptyList()
        else text.lineSequence().filter { it.isNotBlank() }.map { line ->
            val parts = line.split('\t')
            // One bad line fails the whole decode.
            require(parts.size == 2) { "Bookmark file is damaged" }
            fun b64(value: String) = String(Base64.getUrlDecoder().decode(value), Charsets.UTF_8)
            Bookmark(b64(parts[0]), b64(parts[1]))
        }.toList()
}
