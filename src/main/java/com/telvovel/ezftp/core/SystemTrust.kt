package com.telvovel.ezftp.core

import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/** Access to the platform system trust anchors. */
object SystemTrust {

    /**
     * The default platform X.509 trust manager, backed by the system trust
     * anchors. First X.509 manager only.
     */
    fun defaultX509(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }
}
