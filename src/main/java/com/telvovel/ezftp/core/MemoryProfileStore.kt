/*
 * Holds profiles in memory by id; list follows first-insert order, since upserting an existing id
 * replaces it in place.
 */
package com.telvovel.ezftp.core

/** In-memory profile store. */
class MemoryProfileStore : ProfileStore {
    private val profiles = LinkedHashMap<String, SavedProfile>()

    override fun list(): List<SavedProfile> = profiles.values.toList()
    override fun upsert(profile: SavedProfile) { profiles[profile.id] = profile }
    override fun delete(id: String) { profiles.remove(id) }
    override fun find(id: String): SavedProfile? = profiles[id]
}
