/*
 * Decides whether a server's key is trusted: an unknown host and port go to the prompt and are
 * saved on approval, while a known one is compared with the saved key bytes.
 */
package com.telvovel.ezftp.core

import java.security.MessageDigest

class HostKeyGuard(
    private val store: HostKeyStore,
    private val prompt: HostKeyPrompt,
) {
    var promptCalls: Int = 0
        private set

    fun evaluate(host: String, port: Int, keyType: String, keyBlob: ByteArray): HostKeyDecision {
        val trusted = store.find(host, port)
        val fingerprint = Fingerprints.sha256OpenSsh(keyBlob)
        if (trusted == null) {
            promptCalls += 1
            return if (
                prompt.decide(HostKeyChallenge(host.canonicalHost(), port, keyType, fingerprint))
            ) {
                store.save(TrustedHostKey(host.canonicalHost(), port, keyType, fingerprint, keyBlob.copyOf()))
                HostKeyDecision.TRUSTED
            } else {
                HostKeyDecision.REJECTED
            }
        }
        // Only the key bytes are compared, not the key type; a mismatch returns CHANGED without
        // prompting or overwriting the saved key.
        return if (MessageDigest.isEqual(trusted.keyBlob, keyBlob)) {
            HostKeyDecision.TRUSTED
        } else {
            HostKeyDecision.CHANGED
        }
    }
}
