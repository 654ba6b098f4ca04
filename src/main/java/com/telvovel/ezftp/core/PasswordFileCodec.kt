/*
 * Turns a map of ids to secret bytes into UTF-8 text, one sorted "id base64" line each, and parses
 * that text back.
 */
package com.telvovel.ezftp.core

import java.util.Base64

object PasswordFileCodec {
    fun encode(entries: Map<String, ByteArray>): ByteArray {
        val lines = entries.toSortedMap().map { (id, secret) ->
            require('\n' !in id && ' ' !in id) { "Profile id cannot contain spaces" }
            "$id ${Base64.getEncoder().encodeToString(secret)}"
        }
        // Every line ends with a newline; an empty map gives zero bytes.
        return (lines.joinToString("\n") + if (lines.isEmpty()) "" else "\n").toByteArray(Charsets.UTF_8)
    }

    fun decode(bytes: ByteArray): Map<String, ByteArray> {
        if (bytes.isEmpty()) return emptyMap()
        val result = LinkedHashMap<String, ByteArray>()
        String(bytes, Charsets.UTF_8).lineSequence()
            .filter { it.isNotBlank() }
            .forEach { line ->
                val separator = line.indexOf(' ')
                // A line with no space, or one starting with a space, is rejected; a repeated id
                // keeps its later value.
                require(separator > 0) { "Password file is damaged" }
                result[line.substring(0, separator)] =
                    Base64.getDecoder().decode(line.substring(separator + 1))
            }
        return result
    }
}
