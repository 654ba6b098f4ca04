/*
 * Keeps per-profile passwords encrypted by AesGcmBox under a 256-bit AES key held in the Android
 * Keystore. The sealed bytes are stored by profile id in passwords.bin under noBackupFilesDir
 * through PasswordFileCodec. The key is looked up, or generated, each time a value is sealed or
 * opened. An entry that fails to decrypt is deleted and reads as absent, and removing the last
 * entry deletes the file.
 */
package com.telvovel.ezftp.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.telvovel.ezftp.core.AesGcmBox
import com.telvovel.ezftp.core.PasswordFileCodec
import com.telvovel.ezftp.core.PasswordStore
import java.io.File
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class KeystorePasswordStore(context: Context) : PasswordStore {
    private val file = File(context.noBackupFilesDir, "passwords.bin")

    override fun save(profileId: String, password: CharArray) {
        // The UTF-8 byte copy of the password is zeroed in finally, even when encryption or the
        // write throws.
        val clear = String(password).encodeToByteArray()
        try {
            val sealed = box().encrypt(clear)
            // Adding the pair to the map replaces any earlier entry for the same id.
            writeEntries(readEntries() + (profileId to sealed))
        } finally {
            clear.fill(0)
        }
    }

    override fun load(profileId: String): CharArray? {
        val sealed = readEntries()[profileId] ?: return null
        return try {
            val clear = box().decrypt(sealed)
            val text = clear.decodeToString()
            clear.fill(0)
            text.toCharArray()
        } catch (_: Exception) {
            delete(profileId)
            null
        }
    }

    override fun delete(profileId: String) {
        val entries = readEntries().toMutableMap()
        // Returning early when the id is absent avoids rewriting the file.
        if (entries.remove(profileId) == null) return
        if (entries.isEmpty()) file.delete() else writeEntries(entries)
    }

    private fun box(): AesGcmBox = AesGcmBox(secretKey())

    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // The key is limited to GCM without padding and needs no user authentication. Randomized
        // encryption makes the Keystore reject caller-supplied IVs, so each encryption gets a
        // fresh one.
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build(),
        )
        return generator.generateKey()
    }

    private fun readEntries(): Map<String, ByteArray> =
        if (file.exists()) PasswordFileCodec.decode(file.readBytes()) else emptyMap()

    private fun writeEntries(entries: Map<String, ByteArray>) {
        file.parentFile?.mkdirs()
        file.writeBytes(PasswordFileCodec.encode(entries))
    }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "ezftp.password.v1"
    }
}
