/*
 * Holds trusted host keys in memory, keyed by the host's canonicalHost() form plus port; saving
 * stores a copy with its own key bytes.
 */
package com.telvovel.ezftp.core

class MemoryHostKeyStore : HostKeyStore {
    private val keys = LinkedHashMap<String, TrustedHostKey>()
    private fun id(host: String, port: Int) = "${host.canonicalHost()}:$port"
    override fun find(host: String, port: Int) = keys[id(host, port)]
    override fun save(key: TrustedHostKey) {
        keys[id(key.host, key.port)] =
            key.copy(host = key.host.canonicalHost(), keyBlob = key.keyBlob.copyOf())
    }
    override fun remove(host: String, port: Int) { keys.remove(id(host, port)) }
}
