/*
 * Pairs the certificate trust manager with the hostname verifier that FTPS connections use;
 * system() builds both from SystemTrust and TlsHostname.
 */
package com.telvovel.ezftp.core

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.X509TrustManager

class FtpsSocketConfig(
    val trustManager: X509TrustManager,
    val hostnameVerifier: HostnameVerifier
) {
    companion object {
        fun system(): FtpsSocketConfig =
            FtpsSocketConfig(SystemTrust.defaultX509(), TlsHostname.verifier())
    }
}
