/*
 * Normalizes a host name, so " Example.COM. " becomes "example.com".
 */
package com.telvovel.ezftp.core

import java.util.Locale

fun String.canonicalHost(): String = trim().trimEnd('.').lowercase(Locale.US)
