package com.telvovel.ezftp.ui

/** Keeps the skin in memory only. */
class MemorySkinStore(initial: String? = null) : SkinStore {
    private var raw: String? = initial
    /**
     * Before any save, this loads whatever initial held, including null.
     */
    override fun load(): SkinId = SkinId.fromStorage(raw)
    override fun save(id: SkinId) {
        raw = id.storageKey
    }
}
