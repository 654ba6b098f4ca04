package com.telvovel.ezftp.core

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.createTempFile
import kotlin.io.path.outputStream

/**
 * Reads and extracts zip archives under an explicit [ZipLimits] budget.
 *
 * Every entry name is checked before use, the real uncompressed bytes are
 * counted against the limits, and nothing reaches the destination until all
 * selected entries have been written to a staging folder inside it.
 */
object SafeZip {

    /** Entry names, in archive order, with their uncompressed size. */
    fun plan(bytes: ByteArray): List<ZipPlanEntry> = plan(bytes, ZipLimits.IMPORT)

    /**
     * ZipFile needs a path on disk, so the bytes go to a temp file that is deleted in the finally
     * block even when the archive is rejected.
     */
    fun plan(bytes: ByteArray, limits: ZipLimits): List<ZipPlanEntry> {
        val file = createTempFile("ezftp-", ".zip")
        try {
            Files.write(file, bytes)
            return plan(file, limits)
        } finally {
            Files.deleteIfExists(file)
        }
    }

    fun plan(source: Path, limits: ZipLimits): List<ZipPlanEntry> =
        read(source, limits).map { ZipPlanEntry(it.name, it.size) }

    fun extract(bytes: ByteArray, destination: Path): List<String> =
        extract(bytes, destination, ZipLimits.IMPORT)

    /**
     * Extracts [bytes] into [destination]. [include] decides which entries are
     * written; an entry it rejects is not written.
     */
    fun extract(
        bytes: ByteArray,
        destination: Path,
        limits: ZipLimits,
        include: (String) -> Boolean = { true },
    ): List<String> {
        // ZipFile needs a path on disk, so the bytes go to a temp file that is deleted even when
        // extraction throws.
        val file = createTempFile("ezftp-", ".zip")
        try {
            Files.write(file, bytes)
            return extract(file, destination, limits, include)
        } finally {
            Files.deleteIfExists(file)
        }
    }

    /**
     * [onFile] is called before entry [i] of [total] is moved into
     * [destination], so a caller that throws stops the loop right there.
     */
    fun extract(
        source: Path,
        destination: Path,
        limits: ZipLimits = ZipLimits.LOCAL,
        include: (String) -> Boolean = { true },
        onFile: (Int, Int, String) -> Unit = { _, _, _ -> },
    ): List<String> {
        // The whole archive is measured against the limits before anything is written.
        val planned = read(source, limits)
        // This check runs before the destination is created, so an archive holding only folders
        // leaves nothing behind.
        if (planned.isEmpty()) throw ZipRejectedException("The ZIP has no files to extract.")
        // Entries that include rejects were still read and counted against the limits above.
        val selected = planned.filter { include(it.name) }
        destination.createDirectories()
        // Every selected entry is written to a staging folder first and only
        // then moved into the destination, file by file.
        val staging = createTempDirectory(destination, ".unzip-")
        val written = mutableListOf<String>()
        try {
            write(source, staging, selected, limits)
            selected.forEachIndexed { index, entry ->
                onFile(index + 1, selected.size, entry.name)
                val from = SafePaths.resolveInside(staging, entry.name)
                val to = SafePaths.resolveInside(destination, entry.name)
                to.parent?.createDirectories()
                if (Files.isDirectory(to)) {
                    throw ZipRejectedException(
                        "A folder named ${entry.name} is already in the destination. EzFTP will not replace a folder.",
                    )
                }
                Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
                written += entry.name
            }
        } finally {
            // Entries already moved stay in the destination if a later one fails; only what is
            // still staged is removed.
            staging.toFile().deleteRecursively()
        }
        return written
    }

    // -------------------------------------------------------------------

    private data class Counted(val name: String, val size: Long)

    private fun read(source: Path, limits: ZipLimits): List<Counted> {
        if (Files.size(source) > limits.maxArchiveBytes) {
            throw ZipRejectedException(
                "The ZIP is larger than ${limits.sizeLabel}, so EzFTP did not open it.",
            )
        }
        return withZip(source) { zip ->
            val counted = mutableListOf<Counted>()
            var total = 0L
            for (raw in zip.entries()) {
                // Folders are never counted or written; they are recreated from the parents of
                // file entries.
                if (raw.isDirectory) continue
                val name = safeName(raw.name)
                // An unknown declared size is -1 and passes here, so the real byte count below
                // decides.
                if (raw.size > limits.maxEntry) {
                    throw ZipRejectedException("The ZIP entry $name is larger than ${limits.sizeLabel}.")
                }
                // The declared size is not trusted: it is the bytes that matter.
                val size = zip.getInputStream(raw).use { stream ->
                    var seen = 0L
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        seen += read
                        total += read
                        // The total spans all entries: with 4 MiB per entry and 8 MiB overall,
                        // three 3 MiB entries fail partway through the third.
                        if (seen > limits.maxEntry || total > limits.maxTotalUncompressed) {
                            throw ZipRejectedException(
                                "The ZIP expands past the ${limits.sizeLabel} limit, so nothing was extracted.",
                            )
                        }
                    }
                    seen
                }
                // Payload that expands absurdly is a decompression bomb whether
                // or not it is under the byte caps; entries with an unknown
                // compressed size are skipped.
                val compressed = raw.compressedSize
                // The ratio uses integer division and is only checked above 1 MiB; 2097152 bytes
                // from 20480 compressed gives 102, which is over 80 and rejected.
                if (compressed > 0 && size > 1_048_576 && size / compressed > MAX_RATIO) {
                    throw ZipRejectedException(
                        "The ZIP looks compressed far beyond a normal archive, so nothing was extracted.",
                    )
                }
                counted += Counted(name, size)
                // The count is checked after adding, so exactly maxFiles entries are allowed.
                if (counted.size > limits.maxFiles) {
                    throw ZipRejectedException(
                        "The ZIP has more than ${limits.maxFiles} files. EzFTP did not extract it.",
                    )
                }
            }
            counted
        }
    }

    private fun write(source: Path, destination: Path, expected: List<Counted>, limits: ZipLimits) {
        withZip(source) { zip ->
            for (item in expected) {
                // A raw name using backslashes cannot be found under its normalized name, so each
                // entry's name is normalized and compared instead.
                val raw = zip.getEntry(item.name)
                    ?: zip.entries().toList().firstOrNull { safeName(it.name) == item.name }
                    ?: throw ZipRejectedException("The ZIP changed while it was being read.")
                val target = SafePaths.resolveInside(destination, item.name)
                target.parent?.createDirectories()
                zip.getInputStream(raw).use { stream ->
                    target.outputStream().use { out ->
                        val buffer = ByteArray(8 * 1024)
                        var seen = 0L
                        while (true) {
                            val read = stream.read(buffer)
                            if (read < 0) break
                            seen += read
                            // Re-checked on the real bytes while writing.
                            if (seen > limits.maxEntry) {
                                throw ZipRejectedException(
                                    "The ZIP entry ${item.name} is larger than ${limits.sizeLabel}.",
                                )
                            }
                            out.write(buffer, 0, read)
                        }
                    }
                }
            }
        }
    }

    /**
     * Rejections pass through unchanged, escapes become rejections, and every other failure,
     * including I/O errors, is reported as an unreadable archive.
     */
    private fun <T> withZip(source: Path, block: (ZipFile) -> T): T = try {
        ZipFile(source.toFile()).use(block)
    } catch (rejected: ZipRejectedException) {
        throw rejected
    } catch (escape: PathEscapeException) {
        throw ZipRejectedException(
            "The ZIP was not extracted because an entry would escape the folder: ${escape.relative}",
        )
    } catch (error: Exception) {
        throw ZipRejectedException("This ZIP could not be read. Password-protected archives are not supported.")
    }

    private fun safeName(raw: String): String {
        val normalized = raw.replace('\\', '/')
        if (normalized.isBlank()) throw ZipRejectedException("The ZIP contains an entry with a blank name.")
        // This rejects absolute paths, home-relative paths and any colon, which also covers drive
        // letters.
        if (normalized.startsWith("/") || normalized.startsWith("~") || normalized.contains(':')) {
            throw ZipRejectedException("The ZIP was not extracted because an entry would escape the folder: $raw")
        }
        // Blank segments from "a//b" are rejected along with "." and "..".
        normalized.split('/').forEach { segment ->
            if (segment.isBlank() || segment == "." || segment == "..") {
                throw ZipRejectedException("The ZIP was not extracted because an entry would escape the folder: $raw")
            }
        }
        return normalized
    }

    const val MAX_ARCHIVE_BYTES = 8388608
    const val MAX_ENTRY = 4194304L
    const val MAX_FILES = 64
    const val MAX_RATIO = 80L
    const val MAX_TOTAL_UNCOMPRESSED = 8388608L
}
