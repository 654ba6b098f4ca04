package com.telvovel.ezftp.core

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * The platform side of a local root: creates it if it is missing, lists its children, reads a child
 * as a stream, creates a child file, and extracts a zip inside it. Every child path is resolved
 * through [SafePaths] first, so an id can locate a child and nothing more.
 */
class DirectorySandbox(val root: Path) {

    /**
     * A no-op when the folder exists. It throws when root exists as a file.
     */
    init {
        Files.createDirectories(root)
    }

    fun list(relativeDir: String): List<ListedFile> {
        val dir = SafePaths.resolveInside(root, relativeDir)
        // A missing path, or one that names a file, lists as empty instead of failing.
        if (!Files.isDirectory(dir)) return emptyList()
        // Files.list holds an open directory handle until the stream is closed; use closes it.
        return Files.list(dir).use { stream ->
            stream.map { item ->
                val childRelative = root.relativize(item).toString().replace('\\', '/')
                val isDir = Files.isDirectory(item)
                ListedFile(
                    id = if (isDir) LocalIds.importsDir(childRelative) else LocalIds.file(childRelative),
                    name = item.fileName.toString(),
                    directory = isDir,
                    size = if (isDir) 0L else Files.size(item),
                    modifiedMillis = Files.getLastModifiedTime(item).toMillis(),
                )
            }.toList()
        }
    }

    fun read(relativeFile: String): InputStream {
        val file = SafePaths.resolveInside(root, relativeFile)
        // A folder also fails here, so only regular files are ever streamed.
        if (!Files.isRegularFile(file)) throw NoSuchFileException(relativeFile)
        return Files.newInputStream(file)
    }

    /** The listed child whose name is [name] in [relativeDir], found without reading its bytes. */
    fun find(relativeDir: String, name: String): ListedFile? =
        list(relativeDir).firstOrNull { it.name == name }

    /** Open a new file for writing under [relativeDir]. The caller writes then closes it. */
    fun beginWrite(relativeDir: String, name: String): OutputStream {
        val dir = SafePaths.resolveInside(root, relativeDir)
        Files.createDirectories(dir)
        val target = child(dir, name)
        // An existing file of that name is truncated and overwritten, not renamed.
        return Files.newOutputStream(
            target,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE,
        )
    }

    fun writeBytes(relativeDir: String, name: String, bytes: ByteArray) {
        beginWrite(relativeDir, name).use { it.write(bytes) }
    }

    /** Extract [bytes] inside [root]. */
    @Throws(IOException::class)
    fun extractZip(bytes: ByteArray): List<String> = SafeZip.extract(bytes, root)

    fun pathFor(relative: String): Path = SafePaths.resolveInside(root, relative)

    private fun child(directory: Path, name: String): Path {
        val candidate = directory.resolve(SafeNames.singleSegment(name)).normalize()
        // Path.startsWith compares whole segments, so a sibling such as root2 never counts as
        // inside root.
        if (!candidate.startsWith(root.toAbsolutePath().normalize())) throw PathEscapeException(name)
        return candidate
    }
}
