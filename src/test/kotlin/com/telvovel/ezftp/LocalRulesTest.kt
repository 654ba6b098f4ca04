/*
 * Unit tests of the core rules behind the local pane, imports and unzip, on the plain JVM, with a
 * JUnit TemporaryFolder for anything written to disk. Archives are built in memory by a helper:
 * text entries hold their own names as content, and random entries use a fixed seed, so sizes
 * repeat on every run. Rejected archives are checked through their ZipRejectedException message,
 * so these tests depend on the message wording. Other tests cover file name and path checks, the
 * directory sandbox, storage aliases, local ids, the bookmark codec and the import size cap.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.Bookmark
import com.telvovel.ezftp.core.BookmarkCodec
import com.telvovel.ezftp.core.DirectorySandbox
import com.telvovel.ezftp.core.ImportLimits
import com.telvovel.ezftp.core.ImportTooLargeException
import com.telvovel.ezftp.core.LocalIds
import com.telvovel.ezftp.core.PathEscapeException
import com.telvovel.ezftp.core.SafeNames
import com.telvovel.ezftp.core.SafePaths
import com.telvovel.ezftp.core.SafeZip
import com.telvovel.ezftp.core.StorageAliases
import com.telvovel.ezftp.core.UnsafeFileNameException
import com.telvovel.ezftp.core.ZipLimits
import com.telvovel.ezftp.core.ZipRejectedException
import com.telvovel.ezftp.core.zipFolderName
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.NoSuchFileException
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The rules under the local pane, imports and unzip: archive limits, names, paths, aliases, ids and codecs. */
class LocalRulesTest {
    /**
     * A fresh folder for each test, deleted afterwards.
     */
    @get:Rule val temp = TemporaryFolder()

    /**
     * toByteArray runs after use has closed the ZipOutputStream, so the buffer holds the finished
     * archive.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { out ->
            entries.forEach { (name, data) -> out.putNextEntry(ZipEntry(name)); out.write(data); out.closeEntry() }
        }
    }.toByteArray()

    /**
     * Each entry's content is its own name, so "a" is 1 byte and "keep.txt" is 8.
     */
    private fun text(vararg names: String) = zip(*names.map { it to it.toByteArray() }.toTypedArray())

    /**
     * Seed 7 gives the same bytes each run; random bytes barely compress, so the size tests
     * measure size rather than compression ratio.
     */
    private fun random(size: Int) = ByteArray(size).also { Random(7).nextBytes(it) }

    /**
     * Requires a ZipRejectedException and returns its message, or "" when the message is null, so
     * a contains check fails instead of throwing.
     */
    private fun rejected(block: () -> Unit): String = assertThrows(ZipRejectedException::class.java, block).message.orEmpty()

    @Test fun safeZipRefusesEntriesThatEscapeTheFolder() {
        val destination = temp.newFolder("out").toPath()
        for (name in listOf("../evil.txt", "a/../../evil.txt", "..\\evil.txt", "/etc/evil.txt", "~/evil.txt", "C:/evil.txt", "a//b.txt", "./a.txt")) {
            // Each bad name follows a valid ok.txt. The empty destination afterwards shows the
            // whole archive is checked before anything is written.
            assertTrue(name, rejected { SafeZip.extract(text("ok.txt", name), destination) }.contains("escape the folder"))
        }
        assertEquals(emptyList<String>(), destination.toFile().list()!!.toList())
        assertFalse(File(temp.root, "evil.txt").exists())
    }

    @Test fun safeZipCountsRealBytesAgainstItsLimits() {
        val small = ZipLimits(maxFiles = 2, maxTotalUncompressed = 2_500, maxEntry = 1_000, maxArchiveBytes = 10_000, sizeLabel = "tiny")
        assertEquals(2, SafeZip.plan(text("a", "b"), small).size)
        // Three entries exceed maxFiles = 2.
        assertTrue(rejected { SafeZip.plan(text("a", "b", "c"), small) }.contains("more than 2 files"))
        // 1,001 bytes is one over maxEntry = 1,000; only the exception is required here, not its
        // wording.
        rejected { SafeZip.plan(zip("big" to random(1_001)), small) }
        // The total spans entries: three 900-byte entries pass one by one but not together.
        val three = zip("a" to random(900), "b" to random(900), "c" to random(900))
        // 3 × 900 = 2,700 is over the 2,500 total; maxFiles is raised to 5 so only the total can
        // trip.
        assertTrue(rejected { SafeZip.plan(three, small.copy(maxFiles = 5)) }.contains("expands past the tiny limit"))
        // 20,000 random bytes make an archive over maxArchiveBytes = 10,000. Entry and total
        // limits are raised to 50,000, so only the archive size can trip.
        assertTrue(rejected { SafeZip.plan(zip("a" to random(20_000)), small.copy(maxEntry = 50_000, maxTotalUncompressed = 50_000)) }
            .contains("larger than tiny"))
        // Imports use the 64-file, 8 MB limits; local archives the 500-file, 200 MB ones.
        val many = text(*Array(65) { "f$it" })
        // With no limits given, plan applies the import limits.
        assertTrue(rejected { SafeZip.plan(many) }.contains("more than 64 files"))
        assertEquals(65, SafeZip.plan(many, ZipLimits.LOCAL).size)
        // A zip bomb: 2 MiB of zeros packs into a few KB, far past the ratio a real archive has.
        assertTrue(rejected { SafeZip.plan(zip("zeros" to ByteArray(2 shl 20)), ZipLimits.LOCAL) }.contains("compressed far beyond"))
    }

    @Test fun safeZipExtractsTheChosenEntriesAndReportsEachOne() {
        val destination = temp.newFolder("out").toPath()
        File(destination.toFile(), "keep.txt").writeText("old")
        // A file on disk this time, so extract reads from a Path rather than from bytes.
        val source = temp.newFile("in.zip").apply { writeBytes(text("keep.txt", "docs/a.txt", "b.txt")) }.toPath()
        val progress = mutableListOf<String>()
        // The filter leaves out keep.txt, and the callback counts only the chosen entries: index
        // is 1-based and total is 2, not 3.
        val written = SafeZip.extract(source, destination, ZipLimits.LOCAL, { it != "keep.txt" }) { index, total, name ->
            progress += "$index/$total $name"
        }
        assertEquals(listOf("docs/a.txt", "b.txt"), written)
        assertEquals(listOf("1/2 docs/a.txt", "2/2 b.txt"), progress)
        assertEquals("old", File(destination.toFile(), "keep.txt").readText())
        assertEquals("docs/a.txt", File(destination.toFile(), "docs/a.txt").readText())
        // docs was created to hold docs/a.txt.
        assertEquals(setOf("keep.txt", "docs", "b.txt"), destination.toFile().list()!!.toSet())
        // An existing folder is never replaced; entries moved before it stay, and staging is cleaned up.
        File(destination.toFile(), "c.txt").mkdir()
        assertTrue(rejected { SafeZip.extract(zip("z.txt" to byteArrayOf(1), "c.txt" to byteArrayOf(2)), destination, ZipLimits.LOCAL) }
            .contains("A folder named c.txt"))
        // Only these five names are left in the destination.
        assertEquals(setOf("keep.txt", "docs", "b.txt", "c.txt", "z.txt"), destination.toFile().list()!!.toSet())
        // Folders alone, and bytes that are no ZIP, are refused before anything is made.
        val untouched = File(temp.root, "none").toPath()
        assertTrue(rejected { SafeZip.extract(zip("only/" to ByteArray(0)), untouched, ZipLimits.LOCAL) }.contains("no files"))
        assertTrue(rejected { SafeZip.extract("not a zip".toByteArray(), untouched, ZipLimits.LOCAL) }.contains("could not be read"))
        assertFalse(untouched.toFile().exists())
        // "Into new folder" names the folder after the archive.
        assertEquals(listOf("session-bundle", "a.tar", "noext", "unzipped"), listOf("session-bundle.zip", "a.tar.gz", "noext", ".zip").map(::zipFolderName))
    }

    @Test fun namesAndPathsStayInsideTheirFolder() {
        // 240 characters pass and 241 fail. Leading dots are allowed, but edge spaces, separators,
        // a colon, NUL and newline are not.
        for (name in listOf("report 1.txt", "..hidden", "x".repeat(240), "ü.txt")) assertTrue(name, SafeNames.isSafe(name))
        for (name in listOf("", " ", " a", "a ", ".", "..", "a/b", "a\\b", "a:b", "a\u0000b", "a\nb", "x".repeat(241))) {
            assertFalse(name, SafeNames.isSafe(name))
        }
        assertThrows(UnsafeFileNameException::class.java) { SafeNames.singleSegment("../x") }
        val root = temp.root.toPath()
        // A backslash counts as a separator, and an empty path resolves to the root itself.
        assertEquals(root.resolve("a/b"), SafePaths.resolveInside(root, "a\\b"))
        assertEquals(root, SafePaths.resolveInside(root, ""))
        for (path in listOf("..", "../x", "a/../b", "/etc/passwd", "~/x", "C:\\x", "a//b", "./a")) {
            assertThrows(path, PathEscapeException::class.java) { SafePaths.resolveInside(root, path) }
        }
    }

    @Test fun directorySandboxReadsAndWritesOnlyInsideItsRoot() {
        // imports2 is a sibling whose name starts with the root's name, so reaching it through
        // ".." must still count as escaping.
        val sandbox = DirectorySandbox(File(temp.root, "imports").toPath())
        File(temp.root, "imports2").mkdir()
        File(temp.root, "imports2/secret.txt").writeText("s")
        sandbox.writeBytes("site", "page.html", "a longer first text".toByteArray())
        // The shorter second write replaces the whole file, leaving none of the longer first text
        // behind.
        sandbox.writeBytes("site", "page.html", "short".toByteArray())
        assertEquals("short", sandbox.read("site/page.html").use { String(it.readBytes()) })
        // A top-level folder gets the "imports:" id and a nested file the "file:" id.
        assertEquals(listOf("imports:site" to true), sandbox.list("").map { it.id to it.directory })
        assertEquals(listOf("file:site/page.html"), sandbox.list("site").map { it.id })
        // A missing folder lists as empty, but reading a folder throws NoSuchFileException.
        assertEquals(emptyList<Any>(), sandbox.list("missing"))
        assertThrows(NoSuchFileException::class.java) { sandbox.read("site") }
        assertThrows(PathEscapeException::class.java) { sandbox.read("../imports2/secret.txt") }
        assertThrows(PathEscapeException::class.java) { sandbox.list("..") }
        assertThrows(PathEscapeException::class.java) { sandbox.beginWrite("../imports2", "x.txt") }
        assertThrows(UnsafeFileNameException::class.java) { sandbox.beginWrite("", "../x.txt") }
        // Nothing was written into the sibling folder.
        assertEquals(listOf("secret.txt"), File(temp.root, "imports2").list()!!.toList())
    }

    @Test fun storageAliasesResolveTypedNamesToSharedStorage() {
        val root = "/storage/emulated/0"
        // Case and surrounding spaces are ignored, a plural alias matches, and a trailing slash on
        // the root is accepted.
        assertEquals("$root/Download" to "Download", StorageAliases.knownPath(" downloads ", root))
        assertEquals("$root/Download" to "Download", StorageAliases.knownPath("/Download/", "$root/"))
        assertEquals("$root/Pictures" to "Pictures", StorageAliases.knownPath("photos", root))
        assertEquals(root to "Internal storage", StorageAliases.knownPath("Internal storage", root))
        assertEquals(root to "Internal storage", StorageAliases.knownPath("~", root))
        // A leading "sdcard" maps onto the root, later segments are kept, and the label is the
        // last segment.
        assertEquals("$root/Documents/taxes" to "taxes", StorageAliases.knownPath("sdcard/documents/taxes", root))
        // An alias that climbs out, an unknown name, and an empty root all give null.
        assertNull(StorageAliases.knownPath("~/../etc", root))
        assertNull(StorageAliases.knownPath("Projects", root))
        assertNull(StorageAliases.knownPath("Download", ""))
        assertEquals(
            listOf("$root/Download" to "Download", "$root/Documents" to "Documents", "$root/DCIM" to "DCIM", root to "Internal storage"),
            StorageAliases.shortcutFolders("$root/"),
        )
        assertTrue(StorageAliases.isSharedStorage("$root/Download", root))
        // A path that merely starts with the root's text, as in ".../01", is not shared storage.
        assertFalse(StorageAliases.isSharedStorage("${root}1/Download", root))
        // Android/data and anything under it is blocked, whatever the case, and also in backslash
        // form under "sdcard".
        for (path in listOf("$root/Android/data", "$root/Android/data/com.app/files", "$root/android/DATA", "\\sdcard\\Android\\data\\x")) {
            assertTrue(path, StorageAliases.isBlocked(path))
        }
        // Android itself, Android/media, and a "data" folder elsewhere stay open.
        for (path in listOf("$root/Android", "$root/Android/media", "$root/Download/data", root)) assertFalse(path, StorageAliases.isBlocked(path))
    }

    @Test fun idsAndCodecsSurviveAwkwardValues() {
        // Spaces, "%3A", "::", "+", "%2F" and "ü" must all survive a tree id round trip unchanged.
        val tree = "content://com.android.externalstorage.documents/tree/primary%3AMy Files"
        val document = "content://x/document/primary::a+b c%2Fü"
        assertEquals(tree to document, LocalIds.parseTree(LocalIds.tree(tree, document)))
        // A tree id that cannot be parsed throws; absPath rejects an "imports:" id.
        assertThrows(IllegalArgumentException::class.java) { LocalIds.parseTree("tree:damaged") }
        assertThrows(IllegalArgumentException::class.java) { LocalIds.absPath("imports:a") }
        // A tab or newline inside a field and an empty label must round-trip. Blank input decodes
        // to no bookmarks, and a line with one field throws.
        val bookmarks = listOf(Bookmark("content://x/tree/a\tb", "Line\nbreak ü"), Bookmark("u", ""))
        assertEquals(bookmarks, BookmarkCodec.decode(BookmarkCodec.encode(bookmarks)))
        assertEquals(emptyList<Bookmark>(), BookmarkCodec.decode(" \n"))
        assertThrows(IllegalArgumentException::class.java) { BookmarkCodec.decode("one-field-only") }
    }

    @Test fun importLimitsCapStreamsAndAcceptOnlyIndexHtml() {
        val exact = random(20_000)
        // Exactly the cap is accepted and returned whole; one byte over throws
        // ImportTooLargeException.
        assertEquals(exact.toList(), ImportLimits.readCapped(ByteArrayInputStream(exact), 20_000).toList())
        assertThrows(ImportTooLargeException::class.java) { ImportLimits.readCapped(ByteArrayInputStream(random(20_001)), 20_000) }
        // The name is matched ignoring case, but only "index.html" itself: ".htm" and a prefixed
        // name are refused.
        assertEquals(listOf(true, true, false, false), listOf("index.html", "INDEX.Html", "index.htm", "my-index.html").map(ImportLimits::isIndexHtml))
    }
}
