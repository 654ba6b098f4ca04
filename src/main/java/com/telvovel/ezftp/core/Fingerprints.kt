/*
 * Computes an OpenSSH-style unpadded Base64 SHA-256 fingerprint of a key blob and splits such
 * fingerprints into space-separated four-character blocks for display.
 */
package com.telvovel.ezftp.core

import java.security.MessageDigest
import java.util.Base64

object Fingerprints {
    fun sha256OpenSsh(keyBlob: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(keyBlob)
        return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(digest)
    }

    /** Groups a `SHA256:<base64>` string into readable 4-char blocks. */
    fun grouped(fingerprint: String): String {
        val body = fingerprint.removePrefix("SHA256:")
        // A 32-byte digest gives 43 Base64 characters, so ten 4-char blocks plus a final 3-char
        // block; input lacking the prefix still gets it added.
        return "SHA256:" + body.chunked(4).joinToString(" ")
    }
}
