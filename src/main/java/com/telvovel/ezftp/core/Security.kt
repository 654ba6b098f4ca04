package com.telvovel.ezftp.core

import java.util.Locale

/**
 * " Example.COM. " becomes "example.com". Locale.US keeps lowercasing the same under any default
 * locale.
 */
fun canonicalHost(host: String): String = host.trim().trimEnd('.').lowercase(Locale.US)
