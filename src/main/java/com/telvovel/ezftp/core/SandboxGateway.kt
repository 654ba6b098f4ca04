/*
 * Implements LocalGateway on top of a DirectorySandbox, turning LocalIds strings into paths inside
 * the sandbox root. Listing, reading, finding and writing are passed to the sandbox. Creating
 * folders, deleting and renaming act on the resolved Path directly through java.nio.file.Files.
 * Start places and bookmarks live only in memory on this instance. makeChildDirectory relies on
 * findByName both before and after mkdir to return the new folder's id.
 */
package com.telvovel.ezftp.core

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

open class SandboxGateway(private val sandbox: DirectorySandbox) : LocalGateway {
    /**
     * preferredStart returns this value unchanged, so a null set here passes straight through.
     */
    var forcedStart: StartPlace? = null
    var storageRootPlace: StartPlace? = null
    override fun preferredStart(): StartPlace? = forcedStart
    override fun storageRoot(): StartPlace? = storageRootPlace
    override fun unzipShortcuts(currentId: String?): List<StartPlace> =
        currentId?.let { listOf(StartPlace(it, "Current folder")) }.orEmpty()
    private val bookmarkList = mutableListOf<Bookmark>()
    /**
     * toList returns a copy, so callers cannot change the stored bookmarks.
     */
    override fun bookmarks(): List<Bookmark> = bookmarkList.toList()
    /**
     * Removing entries with the same uri first keeps uris unique; re-adding a uri replaces its
     * label and moves it to the end.
     */
    override fun addBookmark(uri: String, label: String) { bookmarkList.removeAll { it.uri == uri }; bookmarkList += Bookmark(uri, label) }
    override fun removeBookmark(uri: String) { bookmarkList.removeAll { it.uri == uri } }
    /**
     * require throws IllegalArgumentException for any directory id that LocalIds does not mark as
     * imports.
     */
    override fun list(directoryId: String): List<ListedFile> { require(LocalIds.isImports(directoryId)) { "This test gateway only stores imported files" }; return sandbox.list(LocalIds.importsRelative(directoryId)) }
    override fun label(directoryId: String): String {
        val relative = LocalIds.importsRelative(directoryId)
        // A blank relative path is the imports root; otherwise only the last segment is shown, so
        // "a/b" becomes "b".
        return if (relative.isBlank()) "Imported files" else relative.substringAfterLast('/')
    }
    override fun open(fileId: String): InputStream = sandbox.read(LocalIds.fileRelative(fileId))
    override fun size(fileId: String): Long = Files.size(SafePaths.resolveInside(sandbox.root, LocalIds.fileRelative(fileId)))
    override fun findByName(directoryId: String, name: String): ListedFile? = sandbox.find(LocalIds.importsRelative(directoryId), name)
    override fun beginWrite(directoryId: String, name: String): OutputStream = sandbox.beginWrite(LocalIds.importsRelative(directoryId), name)
    override fun writeBytes(directoryId: String, name: String, bytes: ByteArray) = sandbox.writeBytes(LocalIds.importsRelative(directoryId), name, bytes)
    override fun extractZipToImports(bytes: ByteArray): List<String> = sandbox.extractZip(bytes)
    override fun directoryIdForBookmark(uri: String): String = error("This gateway has no phone-folder picker.")
    /**
     * Gives a path only for a file id that points at an existing regular file; a missing entry or
     * a directory gives null.
     */
    override fun zipFile(fileId: String): Path? = if (LocalIds.isFile(fileId)) {
        sandbox.pathFor(LocalIds.fileRelative(fileId)).takeIf { Files.isRegularFile(it) }
    } else {
        null
    }
    override fun directoryFile(directoryId: String): Path? = if (LocalIds.isImports(directoryId)) {
        sandbox.pathFor(LocalIds.importsRelative(directoryId)).takeIf { Files.isDirectory(it) }
    } else {
        null
    }
    override fun makeChildDirectory(parentId: String, name: String): String {
        val safeName = SafeNames.singleSegment(name)
        // An existing folder with that name is returned as is, so repeated calls give the same id;
        // an existing file with that name fails.
        findByName(parentId, safeName)?.let { existing ->
            return if (existing.directory) existing.id else throw IOException("A file named $safeName is already there.")
        }
        mkdir(parentId, safeName)
        // The id is read back through findByName rather than built here.
        return findByName(parentId, safeName)?.id ?: throw IOException("Could not open $safeName.")
    }

    override fun mkdir(directoryId: String, name: String) {
        val safeName = SafeNames.singleSegment(name)
        val directory = sandbox.pathFor(LocalIds.importsRelative(directoryId))
        val target = SafePaths.resolveInside(directory, safeName)
        // Checked up front for a readable message; createDirectory would otherwise fail with its
        // own exception.
        if (Files.exists(target)) throw IOException("$safeName already exists.")
        Files.createDirectory(target)
    }

    override fun delete(id: String) {
        val target = pathForId(id)
        when {
            Files.isDirectory(target) -> {
                // Files.list holds an open stream, so use closes it; findFirst stops at the first
                // entry instead of reading the whole folder.
                val empty = Files.list(target).use { it.findFirst().isEmpty }
                if (!empty) throw IOException("Folders are deleted only when they are empty.")
                Files.delete(target)
            }
            Files.isRegularFile(target) -> Files.delete(target)
            else -> throw IOException("Could not delete.")
        }
    }

    override fun rename(id: String, newName: String) {
        val source = pathForId(id)
        val safeName = SafeNames.singleSegment(newName)
        // resolveSibling keeps the new name in the same parent folder as the source.
        val target = source.resolveSibling(safeName).normalize()
        // The renamed entry must stay inside the sandbox root.
        if (!target.startsWith(sandbox.root.toAbsolutePath().normalize())) throw PathEscapeException(safeName)
        if (Files.exists(target)) throw IOException("$safeName already exists.")
        Files.move(source, target)
    }

    /**
     * File ids are tested before imports ids; any other id fails, so delete and rename accept only
     * these two kinds.
     */
    private fun pathForId(id: String): Path = when {
        LocalIds.isFile(id) -> sandbox.pathFor(LocalIds.fileRelative(id))
        LocalIds.isImports(id) -> sandbox.pathFor(LocalIds.importsRelative(id))
        else -> throw IOException("Deleting or renaming is not available here.")
    }
}
