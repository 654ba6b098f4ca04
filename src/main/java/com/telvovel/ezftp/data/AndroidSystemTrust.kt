/*
 * Builds an X509 trust manager from the Android CA store, keeping only the aliases SystemCaFilter
 * accepts and copying their certificates into an empty key store of the default type. If no
 * certificate is copied, or any step throws, it falls back to SystemTrust.defaultX509().
 */
package com.telvovel.ezftp.data

import com.telvovel.ezftp.core.SystemCaFilter
import com.telvovel.ezftp.core.SystemTrust
import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object AndroidSystemTrust {
    fun trustManager(): X509TrustManager = try {
        val system = KeyStore.getInstance("AndroidCAStore")
        system.load(null)
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType())
        trusted.load(null, null)
        // Aliases with no certificate are skipped, so they never reach the trusted store.
        system.aliases().asSequence()
            .filter(SystemCaFilter::isSystemAlias)
            .forEach { alias ->
                val certificate = system.getCertificate(alias) ?: return@forEach
                trusted.setCertificateEntry(alias, certificate)
            }
        // When nothing passed the filter, the default trust manager is returned instead of one
        // built from an empty store.
        if (trusted.size() == 0) {
            SystemTrust.defaultX509()
        } else {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(trusted)
            factory.trustManagers.filterIsInstance<X509TrustManager>().first()
        }
    } catch (_: Exception) {
        SystemTrust.defaultX509()
    }
}
