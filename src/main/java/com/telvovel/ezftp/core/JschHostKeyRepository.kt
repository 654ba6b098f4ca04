/*
 * Adapts HostKeyGuard to JSch's HostKeyRepository so that key checks during a connection go
 * through the guard; the repository keeps no keys itself, and its listing, add and remove methods
 * return empty or do nothing.
 */
package com.telvovel.ezftp.core

import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.UserInfo

internal class JschHostKeyRepository(
    private val fallbackHost: String,
    private val fallbackPort: Int,
    private val guard: HostKeyGuard,
) : HostKeyRepository {
    override fun check(host: String?, key: ByteArray?): Int {
        if (host == null || key == null) return HostKeyRepository.NOT_INCLUDED
        val (parsedHost, parsedPort) = parseJschHost(host, fallbackHost, fallbackPort)
        // HostKey's constructor reads the type from the key bytes; if it throws, the type becomes
        // ssh-unknown.
        val type = runCatching { HostKey(parsedHost, key).type }.getOrDefault("ssh-unknown")
        return when (guard.evaluate(parsedHost, parsedPort, type, key)) {
            HostKeyDecision.TRUSTED -> HostKeyRepository.OK
            HostKeyDecision.REJECTED -> HostKeyRepository.NOT_INCLUDED
            // A changed key is thrown rather than returned, carrying the offered fingerprint out
            // to the caller of check.
            HostKeyDecision.CHANGED -> {
                throw HostKeyChangedException(
                    parsedHost,
                    parsedPort,
                    Fingerprints.sha256OpenSsh(key),
                    type,
                )
            }
        }
    }

    override fun getKnownHostsRepositoryID(): String = "ezftp-memory"

    override fun getHostKey(): Array<HostKey> = emptyArray()

    override fun getHostKey(host: String?, type: String?): Array<HostKey> = emptyArray()

    override fun add(hostkey: HostKey?, ui: UserInfo?) = Unit

    override fun remove(host: String?, type: String?) = Unit

    override fun remove(host: String?, type: String?, key: ByteArray?) = Unit
}
