/*
 * Stores trusted host keys in a text file under noBackupFilesDir, encoded with HostKeyCodec. Every
 * call reads the whole file, and save and remove rewrite it in full. Entries are matched on
 * canonicalHost() of the host together with the port.
 */
package com.telvovel.ezftp.data

import android.content.Context
import com.telvovel.ezftp.core.HostKeyCodec
import com.telvovel.ezftp.core.HostKeyStore
import com.telvovel.ezftp.core.TrustedHostKey
import com.telvovel.ezftp.core.canonicalHost
import java.io.File

// Host keys are kept in noBackupFilesDir so they are excluded from backups.
class FileHostKeyStore(context: Context) : HostKeyStore {
    private val file = File(context.noBackupFilesDir, "hostkeys.txt")

    /**
     * Saved hosts are canonicalized on save, so the query host is canonicalized the same way
     * before comparing.
     */
    override fun find(host: String, port: Int): TrustedHostKey? =
        read().find { it.host == host.canonicalHost() && it.port == port }

    override fun save(key: TrustedHostKey) {
        // Drops any entry for the same canonical host and port, then appends the key with a
        // canonical host and a copied blob. Later changes to the caller's array therefore cannot
        // alter what is written.
        write(read().filterNot { it.host == key.host.canonicalHost() && it.port == key.port } +
            key.copy(host = key.host.canonicalHost(), keyBlob = key.keyBlob.copyOf()))
    }

    override fun remove(host: String, port: Int) =
        write(read().filterNot { it.host == host.canonicalHost() && it.port == port })

    private fun read(): List<TrustedHostKey> =
        if (file.exists()) HostKeyCodec.decode(file.readText()) else emptyList()

    private fun write(keys: List<TrustedHostKey>) {
        file.parentFile?.mkdirs()
        // Removing the last key deletes the file rather than writing an empty encoding.
        if (keys.isEmpty()) {
            file.delete()
        } else {
            file.writeText(HostKeyCodec.encode(keys))
        }
    }
}
