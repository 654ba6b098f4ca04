/*
 * Replaces each secret found in text with a fixed mask.
 */
package com.telvovel.ezftp.core

object SecretRedactor {
    fun redact(text: String, secrets: Collection<String>): String =
        secrets
            .filter { it.length >= 3 }
            .fold(text) { current, secret -> current.replace(secret, "••••") }
}
