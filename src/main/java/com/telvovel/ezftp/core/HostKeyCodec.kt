/*
 * Converts trusted host keys to and from text, one key per line with five tab-separated fields:
 * host, port, key type, fingerprint and the key bytes in Base64.
 */
package com.telvovel.ezftp.core

import java.util.Base64

/** Stores trusted host keys one per line as tab-separated fields. */
object HostKeyCodec {
    fun encode(keys: List<TrustedHostKey>): String =
        keys.joinToString("\n") { key ->
            listOf(
                key.host.canonicalHost(),
                key.port.toString(),
                key.keyType,
                key.fingerprint,
                Base64.getEncoder().encodeToString(key.keyBlob),
            ).joinToString("\t")
        }

    /**
     * Blank text gives an empty list and blank lines are skipped; a line that does not split into
     * exactly five fields fails the require, and a bad port or Base64 field throws from toInt or
     * the decoder.
     */
    fun decode(text: String): List<TrustedHostKey> =
        if (text.isBlank()) {
            emptyList()
        } else {
            text.lineSequence()
                .filter { it.isNotBlank() }
                .map { line ->
                    val fields = line.split('\t')
                    require(fields.size == 5) { "Saved host key is damaged" }
                    TrustedHostKey(
                        host = fields[0],
                        port = fields[1].toInt(),
                        keyType = fields[2],
                        fingerprint = fields[3],
                        keyBlob = Base64.getDecoder().decode(fields[4]),
                    )
                }
                .toList()
        }
}
