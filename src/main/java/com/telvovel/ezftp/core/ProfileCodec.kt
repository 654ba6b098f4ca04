/*
 * Converts a list of saved profiles to a hand-built JSON array and back, without a JSON library.
 * toJson writes one object per profile with a fixed key order, and quote escapes each string
 * value. fromJson trims the text, splitObjects cuts the array body into top-level object texts,
 * and parseObject reads each object's keys into a map before building the profile. readString
 * reverses the escapes that quote applies, so any string survives a round trip.
 */
package com.telvovel.ezftp.core

object ProfileCodec {

    /** Serialize [profiles] to pretty JSON. Strings are escaped for `"`, `\`, newline, carriage return and tab. */
    fun toJson(profiles: List<SavedProfile>): String =
        "[\n" + profiles.joinToString(",\n") { profile ->
            buildString {
                append("  {")
                field("id", profile.id)
                field("name", profile.name)
                field("protocol", profile.protocol.name)
                field("host", profile.host)
                // Port and the two flags are written as bare unquoted literals, which
                // parseObject's bare-literal branch reads back as trimmed text.
                append("\"port\":").append(profile.port).append(',')
                field("username", profile.username)
                field("remoteStartDirectory", profile.remoteStartDirectory)
                append("\"rememberPassword\":").append(profile.rememberPassword).append(',')
                append("\"insecureFtpOptIn\":").append(profile.insecureFtpOptIn).append(',')
                append("\"localStartId\":")
                // An absent local start is written as JSON null so that parsing gives a null value
                // rather than the text "null".
                if (profile.localStartId == null) append("null") else append(quote(profile.localStartId))
                append(',')
                append("\"localStartLabel\":")
                if (profile.localStartLabel == null) append("null") else append(quote(profile.localStartLabel))
                // Every field call ends with a comma, so the last key written must be appended by
                // hand without one.
                append('}')
            }
        } + "\n]\n"

    /** Deserialize. Tolerant of key order and extra whitespace. Throws on a broken file. */
    fun fromJson(text: String): List<SavedProfile> {
        val trimmed = text.trim()
        // Only the exact text "[]" takes this shortcut; "[ ]" still gives an empty list, because
        // splitObjects finds no braces.
        if (trimmed.isEmpty() || trimmed == "[]") return emptyList()
        return splitObjects(trimmed).map { objectText -> parseObject(objectText) }
    }

    private fun StringBuilder.field(name: String, value: String) {
        // Key names are written unescaped because every caller passes a fixed literal.
        append('"').append(name).append("\":").append(quote(value)).append(',')
    }

    /**
     * The eight extra characters of capacity leave room for the two quotes and a few escapes; the
     * builder grows if more are needed.
     */
    private fun quote(value: String): String = buildString(value.length + 8) {
        append('"')
        for (ch in value) {
            when (ch) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> append(ch)
            }
        }
        append('"')
    }

    /** Collect top-level `{...}` chunks inside the `[...]`, honoring strings and escapes. */
    private fun splitObjects(json: String): List<String> {
        val start = json.indexOf('[')
        val end = json.lastIndexOf(']')
        // Throws IllegalArgumentException when there is no '[' or no ']' after it.
        require(start >= 0 && end > start) { "Profile file is damaged" }
        val body = json.substring(start + 1, end)
        val objects = mutableListOf<String>()
        val current = StringBuilder()
        var depth = 0
        var inString = false
        var escaped = false
        // Characters outside any object, at depth 0, such as separating commas and whitespace, are
        // dropped rather than collected.
        for (ch in body) {
            if (inString) {
                current.append(ch)
                when {
                    // The escaped flag keeps \" from ending a string, so "a\"b" stays one string.
                    escaped -> escaped = false
                    ch == '\\' -> escaped = true
                    ch == '"' -> inString = false
                }
                continue
            }
            when (ch) {
                '"' -> { inString = true; if (depth > 0) current.append(ch) }
                '{' -> { depth++; current.append(ch) }
                '}' -> { current.append(ch); depth--; if (depth == 0) { objects += current.toString(); current.setLength(0) } }
                else -> if (depth > 0) current.append(ch)
            }
        }
        return objects
    }

    /** Parse one `{...}` object into a [SavedProfile] by reading key/value pairs in any order. */
    private fun parseObject(objectText: String): SavedProfile {
        val map = LinkedHashMap<String, String?>()
        val inner = objectText.trim().removePrefix("{").removeSuffix("}")
        var index = 0
        while (index < inner.length) {
            // Skip separators.
            while (index < inner.length && (inner[index].isWhitespace() || inner[index] == ',')) index++
            if (index >= inner.length) break
            // The key is taken verbatim up to the next quote, with no escape handling.
            require(inner[index] == '"') { "Profile file is damaged" }
            // key
            val keyEnd = inner.indexOf('"', index + 1)
            val key = inner.substring(index + 1, keyEnd)
            index = keyEnd + 1
            // colon
            val colon = inner.indexOf(':', index)
            index = colon + 1
            while (index < inner.length && inner[index].isWhitespace()) index++
            // value: string, null, or bare literal (number/bool)
            when {
                inner.startsWith("null", index) -> { map[key] = null; index += 4 }
                inner[index] == '"' -> {
                    val parsed = readString(inner, index)
                    map[key] = parsed.first
                    index = parsed.second
                }
                else -> {
                    // A bare value runs to the next comma or brace. For example, "port": 2121,
                    // gives "2121".
                    val valueEnd = (index until inner.length).firstOrNull { inner[it] == ',' || inner[it] == '}' } ?: inner.length
                    map[key] = inner.substring(index, valueEnd).trim()
                    index = valueEnd
                }
            }
        }
        // A missing required key makes getValue throw, and a null one makes !! throw. A bad port
        // throws NumberFormatException, and an unknown protocol name throws
        // IllegalArgumentException. A flag is true only for "true", ignoring case. The two local
        // start keys may be absent and then give null.
        return SavedProfile(
            id = map.getValue("id")!!,
            name = map.getValue("name")!!,
            protocol = Protocol.valueOf(map.getValue("protocol")!!),
            host = map.getValue("host")!!,
            port = map.getValue("port")!!.toInt(),
            username = map.getValue("username")!!,
            remoteStartDirectory = map.getValue("remoteStartDirectory")!!,
            rememberPassword = map.getValue("rememberPassword")!!.toBoolean(),
            insecureFtpOptIn = map.getValue("insecureFtpOptIn")!!.toBoolean(),
            localStartId = map["localStartId"],
            localStartLabel = map["localStartLabel"],
        )
    }

    /**
     * Read a JSON string starting at the opening quote; returns (content, indexAfterClosingQuote).
     * An unterminated string ends at the end of [text].
     */
    private fun readString(text: String, openQuote: Int): Pair<String, Int> {
        val content = StringBuilder()
        var index = openQuote + 1
        while (index < text.length) {
            val ch = text[index]
            when {
                // Returning the index just past the closing quote lets parseObject resume at the
                // following separator.
                ch == '"' -> return content.toString() to index + 1
                ch == '\\' -> {
                    index++
                    val escaped = text[index]
                    content.append(
                        when (escaped) {
                            'n' -> '\n'
                            'r' -> '\r'
                            't' -> '\t'
                            else -> escaped // covers \" and \\
                        },
                    )
                }
                else -> content.append(ch)
            }
            // This also steps past the escaped character, which was read at the advanced index.
            index++
        }
        return content.toString() to index
    }
}
