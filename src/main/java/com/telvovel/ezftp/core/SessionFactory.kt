package com.telvovel.ezftp.core

import com.jcraft.jsch.JSchException

/**
 * Opens a session for a saved profile. While the person is asked about a new server key,
 * onChallenge holds the question, and it is cleared once answered.
 */
object SessionFactory {
    class Opened(val session: RemoteSession)

    /**
     * The request keeps its own copy of [password] and wipes it once the session is open, so the
     * caller's array is left as it was. [hostKeyStore] is not read here: the opener's HostKeyGuard
     * checks and saves keys in that same store.
     */
    @Throws(JSchException::class)
    fun open(
        profile: SavedProfile,
        password: CharArray,
        hostKeyStore: HostKeyStore,
        hostKeyInteraction: HostKeyInteraction,
        opener: SessionOpener,
        onChallenge: (HostKeyChallenge?) -> Unit = {},
    ): Opened =
        ConnectionRequest(
            protocol = profile.protocol,
            host = profile.host,
            port = profile.port,
            username = profile.username,
            password = password,
            remoteStartDirectory = profile.remoteStartDirectory,
            insecureFtpOptIn = profile.insecureFtpOptIn,
        ).use { request ->
            val prompt = HostKeyPrompt { challenge ->
                onChallenge(challenge)
                try {
                    hostKeyInteraction.ask(challenge)
                } finally {
                    // Clear the question even if ask throws.
                    onChallenge(null)
                }
            }
            Opened(opener.open(request, prompt))
        }
}
