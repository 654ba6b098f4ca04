package com.telvovel.ezftp.core

/**
 * Classifies certificate aliases that were derived from the system trust
 * store, marked by the `system:` alias prefix.
 */
object SystemCaFilter {

    /** True when [alias] carries the system-trust `system:` prefix. */
    fun isSystemAlias(alias: String): Boolean = alias.startsWith("system:")
}
