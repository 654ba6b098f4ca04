/*
 * Contract to read back and record the selected SkinId.
 */
package com.telvovel.ezftp.ui

// Skin persistence.
interface SkinStore {
    fun load(): SkinId
    fun save(id: SkinId)
}
