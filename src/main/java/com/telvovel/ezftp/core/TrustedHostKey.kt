/*
 * Holds one key accepted for a host and port, compared by value including the raw key bytes.
 */
package com.telvovel.ezftp.core

/** One trusted host key; equality compares the key blob by content. */
data class TrustedHostKey(
    val host: String,
    val port: Int,
    val keyType: String,
    val fingerprint: String,
    val keyBlob: ByteArray,
) {
    /**
     * Overridden because a data class compares array properties by reference, so copies with equal
     * bytes would otherwise differ.
     */
    override fun equals(other: Any?): Boolean =
        other is TrustedHostKey && host == other.host && port == other.port &&
            keyType == other.keyType && fingerprint == other.fingerprint &&
            keyBlob.contentEquals(other.keyBlob)

    /**
     * Uses the same five fields as equals, so equal keys hash alike in sets and maps.
     */
    override fun hashCode(): Int {
        var result = host.hashCode()
        result = 31 * result + port
        result = 31 * result + keyType.hashCode()
        result = 31 * result + fingerprint.hashCode()
        result = 31 * result + keyBlob.contentHashCode()
        return result
    }
}
