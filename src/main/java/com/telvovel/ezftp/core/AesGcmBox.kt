/*
 * Seals byte arrays with AES-GCM under one fixed key. Each output starts with the cipher's 12-byte
 * IV, so decrypt can split it off again without any stored state.
 */
package com.telvovel.ezftp.core

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AesGcmBox(private val key: SecretKey) {
    fun encrypt(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = cipher.iv
        check(iv.size == IV_LENGTH) { "Unexpected GCM IV length ${iv.size}" }
        // The IV goes first and the tag sits at the end of doFinal's output.
        return iv + cipher.doFinal(plain)
    }

    fun decrypt(payload: ByteArray): ByteArray {
        // A payload no longer than the IV has no ciphertext or tag, so it is rejected.
        require(payload.size > IV_LENGTH) { "Encrypted password is incomplete" }
        val iv = payload.copyOfRange(0, IV_LENGTH)
        val ciphertext = payload.copyOfRange(IV_LENGTH, payload.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        // A wrong key or changed bytes make this throw instead of returning data.
        return cipher.doFinal(ciphertext)
    }

    companion object {
        const val IV_LENGTH = 12

        fun randomKey(): SecretKey {
            val generator = KeyGenerator.getInstance("AES")
            generator.init(256, SecureRandom())
            return generator.generateKey()
        }
    }
}
