/*
 * Saves the chosen skin in SharedPreferences as its storageKey under KEY. It loads the skin back
 * through SkinId.fromStorage, which receives null when nothing has been saved.
 */
package com.telvovel.ezftp.data

import android.content.SharedPreferences
import com.telvovel.ezftp.ui.SkinId
import com.telvovel.ezftp.ui.SkinStore

class PreferenceSkinStore(private val prefs: SharedPreferences) : SkinStore {
    override fun load(): SkinId = SkinId.fromStorage(prefs.getString(KEY, null))
    override fun save(id: SkinId) {
        // apply() commits the edit in the background without reporting failure.
        prefs.edit().putString(KEY, id.storageKey).apply()
    }

    companion object {
        const val KEY = "skin"
    }
}
