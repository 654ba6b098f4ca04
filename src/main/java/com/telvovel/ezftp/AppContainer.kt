/*
 * Creates the stores and the local file gateway once from the Application, and builds a session
 * opener on top of them. Each open call pairs the shared host key store with that call's
 * askHostKey callback. It also gives FTPS connections the system trust manager and a TLS hostname
 * verifier.
 */
package com.telvovel.ezftp

import android.app.Application
import com.telvovel.ezftp.core.FtpsSocketConfig
import com.telvovel.ezftp.core.HostKeyGuard
import com.telvovel.ezftp.core.RemoteSessions
import com.telvovel.ezftp.core.SessionOpener
import com.telvovel.ezftp.core.TlsHostname
import com.telvovel.ezftp.data.AndroidLocalGateway
import com.telvovel.ezftp.data.AndroidSystemTrust
import com.telvovel.ezftp.data.FileHostKeyStore
import com.telvovel.ezftp.data.FileProfileStore
import com.telvovel.ezftp.data.KeystorePasswordStore

class AppContainer(context: Application) {
    val profiles: FileProfileStore = FileProfileStore(context)
    val passwords: KeystorePasswordStore = KeystorePasswordStore(context)
    val hostKeys: FileHostKeyStore = FileHostKeyStore(context)
    val local: AndroidLocalGateway = AndroidLocalGateway(context)
    /**
     * A new HostKeyGuard and FTPS config are built on every open call, so each request keeps its
     * own askHostKey callback.
     */
    val sessions = SessionOpener { request, askHostKey ->
        RemoteSessions.open(
            request = request,
            hostKeys = HostKeyGuard(hostKeys, askHostKey),
            ftps = FtpsSocketConfig(
                trustManager = AndroidSystemTrust.trustManager(),
                hostnameVerifier = TlsHostname.verifier(),
            ),
        )
    }
}
