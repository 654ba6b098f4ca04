/*
 * Persists bookmarks in one text file in the app's files directory, encoded and decoded by
 * BookmarkCodec. A missing file reads as an empty list.
 */
package com.telvovel.ezftp.data

import android.content.Context
import com.telvovel.ezftp.core.Bookmark
import com.telvovel.ezftp.core.BookmarkCodec
import java.io.File

class BookmarkFile(context: Context) {
    private val file = File(context.filesDir, "bookmarks.txt")

    fun read(): List<Bookmark> =
        if (file.exists()) BookmarkCodec.decode(file.readText()) else emptyList()

    fun write(bookmarks: List<Bookmark>) {
        file.parentFile?.mkdirs()
        // Writing an empty list deletes the file, which read() then reports as empty.
        if (bookmarks.isEmpty()) {
            file.delete()
        } else {
            file.writeText(BookmarkCodec.encode(bookmarks))
        }
    }
}
