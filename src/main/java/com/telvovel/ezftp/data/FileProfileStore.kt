/*
 * Keeps saved profiles as a JSON list in profiles.json, converted by ProfileCodec. Each change
 * reads the list and rewrites the whole file.
 */
package com.telvovel.ezftp.data

import android.content.Context
import com.telvovel.ezftp.core.ProfileCodec
import com.telvovel.ezftp.core.ProfileStore
import com.telvovel.ezftp.core.SavedProfile
import java.io.File

class FileProfileStore(context: Context) : ProfileStore {
    private val file = File(context.filesDir, "profiles.json")

    override fun list(): List<SavedProfile> = if (file.exists()) {
        ProfileCodec.fromJson(file.readText())
    } else {
        emptyList()
    }

    /**
     * Removes any profile with the same id and appends the new one, so an updated profile moves to
     * the end of the list.
     */
    override fun upsert(profile: SavedProfile) {
        write(list().filterNot { it.id == profile.id } + profile)
    }

    override fun delete(id: String) {
        write(list().filterNot { it.id == id })
    }

    override fun find(id: String): SavedProfile? = list().find { it.id == id }

    /**
     * An empty list is still written as JSON here; the file is not deleted.
     */
    private fun write(profiles: List<SavedProfile>) {
        file.parentFile?.mkdirs()
        file.writeText(ProfileCodec.toJson(profiles))
    }
}
