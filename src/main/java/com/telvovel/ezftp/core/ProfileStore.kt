/*
 * Storage contract for saved profiles; delete and find use the profile's id.
 */
package com.telvovel.ezftp.core

/** Where saved profiles live. */
interface ProfileStore {
    fun list(): List<SavedProfile>
    fun upsert(profile: SavedProfile)
    fun delete(id: String)
    fun find(id: String): SavedProfile?
}
