package com.telvovel.ezftp.core

import java.net.InetAddress
import java.security.cert.CertificateParsingException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession

/**
 * RFC 6125-style hostname verification: binds the peer certificate to the
 * requested host.
 *
 * Matching honors SubjectAltName (the CN fallback applies only when no SAN of
 * any kind is present) and wildcard patterns (single left-most label only).
 */
object TlsHostname {

    /** Hostname verifier that rejects the host on any error. */
    fun verifier(): HostnameVerifier = HostnameVerifier { host, session ->
        runCatching { matches(host, session) }.getOrDefault(false)
    }

    @Throws(CertificateParsingException::class, SSLPeerUnverifiedException::class)
    fun matches(hostname: String?, session: SSLSession): Boolean {
        val host = hostname?.takeIf { it.isNotBlank() } ?: return false
        val cert = session.peerCertificates.firstOrNull() as? X509Certificate ?: return false
        return matches(host, cert)
    }

    @Throws(CertificateParsingException::class)
    fun matches(hostname: String, certificate: X509Certificate): Boolean {
        val dnsNames = mutableListOf<String>()
        val ipAddrs = mutableListOf<String>()
        val sans = certificate.subjectAlternativeNames
        if (sans != null) {
            for (san in sans) {
                val type = (san.getOrNull(0) as? Number)?.toInt() ?: continue
                when (type) {
                    // dNSName
                    2 ->
                        (san.getOrNull(1) as? String)?.let { dnsNames.add(it) }
                    // iPAddress
                    7 -> {
                        val addr = san.getOrNull(1)
                        val ip = when (addr) {
                            is String -> addr
                            is ByteArray -> runCatching {
                                InetAddress.getByAddress(addr).hostAddress
                            }.getOrNull()
                            else -> null
                        }
                        ip?.let { ipAddrs.add(it) }
                    }
                }
            }
        }
        if (isIp(hostname)) return ipAddrs.any { it.equals(hostname, ignoreCase = true) }
        if (dnsNames.any { dnsMatches(hostname, it) }) return true
        // Deprecated subject-CN fallback: only when there is no SAN at all.
        if (dnsNames.isEmpty() && ipAddrs.isEmpty()) {
            val cn = commonName(certificate)
            if (cn != null && dnsMatches(hostname, cn)) return true
        }
        return false
    }

    /** Case-insensitive DNS match; a "*.domain" pattern covers exactly one (non-empty) label. */
    fun dnsMatches(host: String, pattern: String): Boolean {
        val h = host.trim().trimEnd('.').lowercase()
        val p = pattern.trim().trimEnd('.').lowercase()
        if (h.isEmpty() || p.isEmpty()) return false
        if (!p.startsWith("*.")) return h == p
        val suffix = p.removePrefix("*") // e.g. ".example.com"
        val dot = h.indexOf('.')
        if (dot <= 0) return false
        return h.substring(dot) == suffix
    }

    private fun isIp(host: String): Boolean =
        host.contains(':') || (host.count { it == '.' } == 3 && host.all { it.isDigit() || it == '.' })

    private fun commonName(cert: X509Certificate): String? {
        val dn = cert.subjectX500Principal.name // RFC 2253: "CN=example.com,OU=..."
        val first = dn.split(",").map { it.trim() }
            .firstOrNull { it.startsWith("CN=", ignoreCase = true) } ?: return null
        return first.substring(3)
    }
}
