/*
 * Trusted-key storage by host and port; the guard treats find's null as unknown.
 */
package com.telvovel.ezftp.core

interface HostKeyStore {
    fun find(host: String, port: Int): TrustedHostKey?

    fun save(key: TrustedHostKey)

    fun remove(host: String, port: Int)
}
