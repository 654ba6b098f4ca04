package com.telvovel.ezftp.core

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path

/**
 * Per-platform local file access. Bookmarks are the saved shortcut rows.
 */
interface LocalGateway {
    fun list(directoryId: String): List<ListedFile>
    fun open(fileId: String): InputStream
    fun beginWrite(directoryId: String, name: String): OutputStream
    @Throws(IOException::class)
    fun size(fileId: String): Long

    /** Display label for one of this pane's directories. */
    fun label(directoryId: String): String

    /**
     * Current listing entry for [name] in [directoryId], or null if gone.
     */
    fun findByName(directoryId: String, name: String): ListedFile?

    /** Where files in this directory actually land on disk, when known. */
    fun directoryFile(directoryId: String): Path? = null

    fun bookmarks(): List<Bookmark>
    fun addBookmark(uri: String, label: String)
    fun removeBookmark(uri: String)
    fun directoryIdForBookmark(uri: String): String

    /** The storage root of this platform, when known. */
    fun storageRoot(): StartPlace? = null

    /** Places offered in the menu; none by default. */
    fun placesForMenu(): List<StartPlace> = emptyList()

    /** Remember that this place or folder was just opened. */
    fun noteVisit(id: String, label: String) {}

    /** The preferred start place, or null when there is none. */
    fun preferredStart(): StartPlace? = null

    /** A path the user typed: is it a place on THIS device? Null means it
     * isn't. */
    fun resolveLocalJump(currentId: String?, text: String): StartPlace? = null

    /** Unpack a received zip into the managed imports area and return the
     * resulting ids. */
    @Throws(IOException::class)
    fun extractZipToImports(bytes: ByteArray): List<String>

    /** Shortcuts for unpacking a zip from [currentId]; none by default. */
    fun unzipShortcuts(currentId: String?): List<StartPlace> = emptyList()
    /** The zip file behind [fileId], when known. */
    fun zipFile(fileId: String): Path? = null

    fun writeBytes(directoryId: String, name: String, bytes: ByteArray)

    /** Create [name] inside [parentId] and return the new folder's id. */
    @Throws(IOException::class)
    fun makeChildDirectory(parentId: String, name: String): String {
        mkdir(parentId, name)
        // The fallback can't know the new folder's id, so it can't be opened.
        throw IOException("The new folder could not be opened.")
    }

    /**
     * Create [name] as a new folder inside [directoryId]. Throws IOException
     * naming what's wrong. Default: this location can't make folders.
     */
    @Throws(IOException::class)
    fun mkdir(directoryId: String, name: String) {
        throw IOException("Creating a folder is not available here.")
    }

    /** Rename the item named by [id] to [newName] within its own folder.
     * Throws IOException naming what's wrong.
     * Default: this location can't rename. */
    @Throws(IOException::class)
    fun rename(id: String, newName: String) {
        throw IOException("Renaming is not available here.")
    }

    /** Remove the item named by [id]. Throws IOException naming what's
     * wrong. Default: this location can't delete. */
    @Throws(IOException::class)
    fun delete(id: String) {
        throw IOException("Deleting is not available here.")
    }

    /** Recent remote folder paths; none by default. */
    fun recentRemotePaths(): List<String> = emptyList()
    /** Record a folder path just navigated to or typed in the remote pane. */
    fun noteRemotePath(path: String) {}
}
