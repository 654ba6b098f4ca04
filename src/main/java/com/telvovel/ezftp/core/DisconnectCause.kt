package com.telvovel.ezftp.core

/**
 * Why a connection attempt ended, with the sentence shown for it.
 */
sealed class DisconnectCause {
    abstract val message: String

    /** The server offered a key other than the one trusted on this phone. */
    data class ChangedHostKey(
        val algorithm: String,
        val trustedFingerprint: String,
        val offeredFingerprint: String,
    ) : DisconnectCause() {
        override val message: String get() = Copy.hostKeyChanged(offeredFingerprint)
    }

    /** Any other failure, in the words of UserFacing and Copy. */
    data class Failure(override val message: String) : DisconnectCause()
}

/**
 * An offered key whose fingerprint differs from the trusted one is a changed key. The offered
 * fingerprint and its algorithm come from a HostKeyChangedException anywhere in the cause chain;
 * without one, [serverFingerprint] is the offered fingerprint. A refused login reads as a wrong
 * password when one was sent, and as a missing one when none was.
 */
fun classifyDisconnect(
    cause: Throwable,
    rejectedPassword: Boolean,
    serverFingerprint: String?,
    trustedFingerprint: String?,
): DisconnectCause {
    val changed = cause.findCause<HostKeyChangedException>()
    val offered = changed?.offeredFingerprint ?: serverFingerprint
    if (offered != null && trustedFingerprint != null && offered != trustedFingerprint) {
        return DisconnectCause.ChangedHostKey(changed?.algorithm.orEmpty(), trustedFingerprint, offered)
    }
    if (cause.findCause<LoginFailedException>() != null) {
        return DisconnectCause.Failure(if (rejectedPassword) Copy.loginFailed else Copy.passwordNeeded)
    }
    return DisconnectCause.Failure(UserFacing.describe(cause))
}
