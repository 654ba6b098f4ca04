/*
 * Copies passwords in on save and out on load, so callers never share the stored array.
 */
package com.telvovel.ezftp.core

/** In-memory password store. */
class MemoryPasswordStore : PasswordStore {
    private val values = HashMap<String, CharArray>()

    override fun save(profileId: String, password: CharArray) {
        // Zeroes any replaced password first.
        delete(profileId)
        values[profileId] = password.copyOf()
    }

    override fun load(profileId: String): CharArray? = values[profileId]?.copyOf()

    override fun delete(profileId: String) {
        values.remove(profileId)?.fill('\u0000')
    }
}
