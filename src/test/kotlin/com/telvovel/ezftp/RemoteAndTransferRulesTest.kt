/*
 * Checks the pure rules behind the remote pane and the transfer queue by calling them directly
 * with fixed inputs and comparing exact results. The rules covered are selection sets, wording of
 * the selection bar and summary line, size and date formatting, remote path normalisation,
 * transfer preconditions and hints, queue progress and summary text, folder flattening and chunked
 * stream copying. The shared items list stands in for the pane's current listing in the selection
 * checks. runBlocking wraps the planner's flatten call; nothing else needs a dispatcher, an
 * Android runtime or a server.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.Copy
import com.telvovel.ezftp.core.Crumb
import com.telvovel.ezftp.core.Formatters
import com.telvovel.ezftp.core.ListSummary
import com.telvovel.ezftp.core.OverwriteKind
import com.telvovel.ezftp.core.PaneSelection
import com.telvovel.ezftp.core.QueueOutcome
import com.telvovel.ezftp.core.RemotePaths
import com.telvovel.ezftp.core.SelectedItem
import com.telvovel.ezftp.core.SelectionSummary
import com.telvovel.ezftp.core.StreamCopy
import com.telvovel.ezftp.core.TransferCancelledException
import com.telvovel.ezftp.core.TransferContext
import com.telvovel.ezftp.core.TransferListener
import com.telvovel.ezftp.core.TransferPlanner
import com.telvovel.ezftp.core.TransferPolicy
import com.telvovel.ezftp.core.TransferQueue
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the remote pane and the transfer queue, on the JVM alone. */
class RemoteAndTransferRulesTest {
    /**
     * One folder "/a" of 0 bytes and two files of 10 and 5 bytes, so the summary below comes out
     * as 3 items, 2 files, 1 folder and 15 bytes.
     */
    private val items = listOf(
        SelectedItem("/a", "a", true, 0),
        SelectedItem("/b", "b", false, 10),
        SelectedItem("/c", "c", false, 5),
    )

    @Test fun paneSelectionTogglesPicksThePrimaryAndSelectsAll() {
        assertEquals(setOf("/b"), PaneSelection.toggle(emptySet(), "/b"))
        assertEquals(emptySet<String>(), PaneSelection.toggle(setOf("/b"), "/b"))
        // The cases cover each branch: the toggled id (second argument) wins when it is in the
        // set; otherwise the earlier primary (third argument) is kept if still selected; otherwise
        // the first id in the set's order is used, "/c" from the linked set.
        assertEquals("/c", PaneSelection.primaryAfterToggle(setOf("/b", "/c"), "/c", "/b"))
        assertEquals("/c", PaneSelection.primaryAfterToggle(setOf("/b", "/c"), "/a", "/c"))
        assertEquals("/c", PaneSelection.primaryAfterToggle(linkedSetOf("/c", "/b"), "/a", "/a"))
        assertNull(PaneSelection.primaryAfterToggle(emptySet(), "/a", "/a"))
        // Select all drops ids no longer listed; a full selection turns into none.
        assertEquals(setOf("/a", "/b", "/c"), PaneSelection.selectAllOrDeselectAll(setOf("/b", "/gone"), items))
        // Three listed ids plus a stale "/gone" still count as everything selected, so the call
        // clears the selection instead of adding to it.
        assertEquals(emptySet<String>(), PaneSelection.selectAllOrDeselectAll(setOf("/a", "/b", "/c", "/gone"), items))
        // An empty listing is not "all selected", even though an empty selection technically
        // covers it.
        assertFalse(PaneSelection.allSelected(emptySet(), emptyList()))
        // prune keeps the selection's own order ("/c" before "/a") and drops ids missing from the
        // listing.
        assertEquals(listOf("/c", "/a"), PaneSelection.prune(linkedSetOf("/c", "/gone", "/a"), setOf("/a", "/c")).toList())
        // Folders count but add no bytes; the sum does not overflow.
        assertEquals(SelectionSummary(3, 2, 1, 15), PaneSelection.summary(items))
        // Three files of 1 GiB add up to 3,221,225,472 bytes, above Int.MAX_VALUE of
        // 2,147,483,647, so totalBytes has to be summed as a Long.
        val gib = 1L shl 30
        assertEquals(3 * gib, PaneSelection.summary(List(3) { SelectedItem("$it", "$it", false, gib) }).totalBytes)
    }

    @Test fun selectionBarAndSummaryLineWording() {
        // A mix of kinds gets a breakdown in parentheses, a single kind is named directly, and the
        // "· size" part appears only when the byte total is above zero, as the 0-byte file and
        // folder cases show.
        assertEquals("None selected", SelectionSummary(0, 0, 0, 0).barLabel())
        assertEquals("3 selected (2 files, 1 folder) · 15 B", SelectionSummary(3, 2, 1, 15).barLabel())
        assertEquals("2 folders selected", SelectionSummary(2, 0, 2, 0).barLabel())
        assertEquals("1 file selected", SelectionSummary(1, 1, 0, 0).barLabel())
        // In the listing line a zero count is left out ("1 folder." with no files), except that an
        // empty listing still reads "0 files."
        assertEquals("2 folders, 1 file. Total size: 10 B", ListSummary.line(2, 1, 10, false, 0))
        assertEquals("1 folder. Total size: 0 B", ListSummary.line(1, 0, 0, false, 0))
        assertEquals("0 files. Total size: 0 B", ListSummary.line(0, 0, 0, false, 0))
        // These three report a selection instead of the listing: the size shown is the fifth
        // argument (10 or 0), never the listing's 30 bytes.
        assertEquals("Selected 3 items. Total size: 10 B", ListSummary.line(1, 2, 30, true, 10, 3))
        assertEquals("Selected 1 file. Total size: 10 B", ListSummary.line(1, 2, 30, true, 10))
        assertEquals("Selected 1 item. Total size: 0 B", ListSummary.line(1, 2, 30, false, 0, 1))
    }

    @Test fun sizesAndDates() {
        // -1 means an unknown size and is shown as a dash.
        assertEquals("—", Formatters.size(-1))
        assertEquals("1023 B", Formatters.size(1023))
        // 1536 is 1.5 × 1024, shown with one decimal; 15,360 is 15 × 1024, shown whole, so the
        // decimal appears only below 10 of a unit.
        assertEquals("1.5 KB", Formatters.size(1536))
        assertEquals("15 KB", Formatters.size(15_360))
        // 1,048,575 is one byte short of 1 MiB and shows as 1023 KB, so the value is truncated
        // rather than rounded up to 1.0 MB.
        assertEquals("1023 KB", Formatters.size(1_048_575))
        assertEquals("1.0 MB", Formatters.size(1_048_576))
        // 5 shl 50 is 5 PiB; it reads 5120 TB, so TB is the largest unit.
        assertEquals("5120 TB", Formatters.size(5L shl 50))
        val millis = ZonedDateTime.of(2026, 7, 3, 14, 7, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli()
        assertEquals("3 Jul 2026 14:07", Formatters.modified(millis, ZoneOffset.UTC, Locale.UK))
        assertEquals("07/03/26 14:07", Formatters.shortModified(millis, ZoneOffset.UTC))
        // A timestamp of zero counts as unknown: the long form shows a dash and the short form an
        // empty string.
        assertEquals("—", Formatters.modified(0))
        assertEquals("", Formatters.shortModified(0))
    }

    @Test fun remotePathsStayInsideTheServerRoot() {
        assertEquals("/", RemotePaths.normalize("  "))
        // Outer blanks are trimmed, "//" collapses, "." drops out and "y/.." cancels, leaving
        // "/pub/x".
        assertEquals("/pub/x", RemotePaths.normalize(" /pub//x/./y/../ "))
        assertEquals("/pub/x", RemotePaths.normalize("\\pub\\x"))
        // ".." never climbs above the root; it stops at "/".
        assertEquals("/", RemotePaths.normalize("/../.."))
        assertNull(RemotePaths.parent("/"))
        assertEquals("/", RemotePaths.parent("/a"))
        assertEquals("/a", RemotePaths.parent("/a/b/"))
        assertEquals("b", RemotePaths.name("/a/b"))
        assertEquals("/x", RemotePaths.join("/", "x"))
        assertEquals("/a/x", RemotePaths.join("/a/", "x"))
        // join takes exactly one plain name, so neither ".." nor a name containing a slash can
        // move the result out of the base folder or more than one level down.
        assertThrows(IllegalArgumentException::class.java) { RemotePaths.join("/a", "..") }
        assertThrows(IllegalArgumentException::class.java) { RemotePaths.join("/a", "b/c") }
        // The root crumb is labelled "/", and each later crumb pairs a name with the full path up
        // to it; the trailing slash adds no empty crumb.
        assertEquals(listOf(Crumb("/", "/"), Crumb("a", "/a"), Crumb("b", "/a/b")), RemotePaths.breadcrumbs("/a/b/"))
    }

    @Test fun transferPolicyAllowsAndNamesTheFirstUnmetCondition() {
        // Positional fields are phone file name, a flag, phone folder label, server file name, a
        // flag, and server folder path; the copies below vary them by name.
        val ready = TransferContext("a.txt", false, "Download", "b", true, "/pub", connected = true, busy = false)
        assertTrue(TransferPolicy.uploadAllowed(ready) && TransferPolicy.downloadAllowed(ready))
        assertEquals(
            "Upload a.txt to /pub. This replaces a file of the same name only after you confirm.",
            TransferPolicy.uploadHint(ready),
        )
        assertEquals(
            "Download folder b into Download, including the files inside it. " +
                "This replaces a file of the same name only after you confirm.",
            TransferPolicy.downloadHint(ready),
        )
        val busy = ready.copy(busy = true, connected = false)
        assertFalse(TransferPolicy.uploadAllowed(busy) || TransferPolicy.downloadAllowed(busy))
        // Busy and disconnected together give the wait-for-transfer text, so being busy is checked
        // before the connection.
        assertEquals(Copy.waitForTransfer, TransferPolicy.uploadHint(busy))
        assertEquals("Connect to a server before downloading.", TransferPolicy.downloadHint(ready.copy(connected = false)))
        // Only a single selected name is checked; several items pass.
        val unsafe = ready.copy(phoneFileName = "a:b")
        assertFalse(TransferPolicy.uploadAllowed(unsafe))
        assertEquals("The phone file name cannot be used on the server.", TransferPolicy.uploadHint(unsafe))
        assertTrue(TransferPolicy.uploadAllowed(unsafe.copy(phoneSelectedCount = 2)))
        assertEquals(
            "Upload 2 items to /pub. This replaces a file of the same name only after you confirm.",
            TransferPolicy.uploadHint(unsafe.copy(phoneSelectedCount = 2)),
        )
        val noServerFolder = ready.copy(serverFolderPath = null)
        assertFalse(TransferPolicy.uploadAllowed(noServerFolder))
        assertEquals("Open a folder on the server.", TransferPolicy.uploadHint(noServerFolder))
        // Downloads check the phone folder before the selection.
        val neither = ready.copy(phoneFolderLabel = null, serverFileName = null, serverSelectedCount = 0)
        assertFalse(TransferPolicy.downloadAllowed(neither))
        assertEquals("Open a phone folder before downloading.", TransferPolicy.downloadHint(neither))
        // With nothing picked on the phone side, the upload hint becomes the shared
        // selectDoesNotTransfer text.
        assertEquals(Copy.selectDoesNotTransfer, TransferPolicy.uploadHint(ready.copy(phoneFileName = null, phoneSelectedCount = 0)))
        // A context with every value empty or false yields the placeholder words; the server
        // folder reads "Not connected" when there is no connection.
        val blank = TransferPolicy.summarize(TransferContext(null, false, null, null, false, null, false, false))
        assertEquals(listOf("None selected", "No folder open", "None selected", "Not connected"),
            listOf(blank.phoneFile, blank.phoneFolder, blank.serverFile, blank.serverFolder))
    }

    @Test fun queueProgressAndSummary() {
        // "File 2 of 3 · " is prefixed for a queue longer than one, and "of total" is shown only
        // when the total is known; a total of 0 gives just the bytes moved.
        assertEquals("File 2 of 3 · Uploading a.txt 1.5 KB of 3.0 KB",
            TransferQueue.progressLine(OverwriteKind.UPLOAD, "a.txt", 1536, 3072, 2, 3))
        assertEquals("Downloading b 100 B", TransferQueue.progressLine(OverwriteKind.DOWNLOAD, "b", 100, 0, 1, 1))
        fun summary(completed: Int, failed: Int, skipped: Int, kind: OverwriteKind, names: List<String> = emptyList(), single: String? = null) =
            TransferQueue.summarize(QueueOutcome(completed, failed, skipped, names, kind, single))
        // The single name is used only for one completed item; three completions report a count
        // even though "site" is given.
        assertEquals("226 Transfer complete. Uploaded a.txt.", summary(1, 0, 0, OverwriteKind.UPLOAD, single = "a.txt"))
        assertEquals("226 Transfer complete. Downloaded the file.", summary(1, 0, 0, OverwriteKind.DOWNLOAD))
        assertEquals("Nothing was downloaded.", summary(0, 0, 0, OverwriteKind.DOWNLOAD))
        assertEquals("226 Transfer complete. Downloaded 3 files.", summary(3, 0, 0, OverwriteKind.DOWNLOAD, single = "site"))
        assertEquals(Copy.unchanged, summary(0, 0, 2, OverwriteKind.UPLOAD))
        // Mixed outcomes list counts, leave out a zero count such as skipped, and append the
        // failure messages.
        assertEquals("Finished: 2 uploaded, 1 skipped, 1 failed. x: denied",
            summary(2, 1, 1, OverwriteKind.UPLOAD, listOf("x: denied")))
        assertEquals("Finished: 0 downloaded, 1 failed. y: gone", summary(0, 1, 0, OverwriteKind.DOWNLOAD, listOf("y: gone")))
    }

    @Test fun plannerFlattensFoldersBeforeTheirFiles() {
        val tree = mapOf("a" to listOf("a/x.txt", "a/b"), "a/b" to listOf("a/b/y.txt"))
        val nodes = runBlocking {
            // The lambdas make each string its own path, take the text after the last slash as the
            // name, treat keys of tree as folders, use the string length as the size, and read
            // children from tree.
            TransferPlanner.flatten(listOf("a", "z.txt"), { it }, { it.substringAfterLast('/') }, { it in tree },
                { it.length.toLong() }, { tree.getValue(it) })
        }
        assertEquals(
            listOf("a||true|0", "x.txt|a|false|7", "b|a|true|0", "y.txt|a/b|false|9", "z.txt||false|5"),
            nodes.map { "${it.name}|${it.relativeDir}|${it.directory}|${it.size}" },
        )
        // Only the three non-folder nodes count.
        assertEquals(3, TransferPlanner.fileCount(nodes))
        assertEquals("n", TransferPlanner.joinRelative("", "n"))
        assertEquals("a/b/n", TransferPlanner.joinRelative("a/b", "n"))
    }

    @Test fun streamCopyStopsBetweenChunksWhenCancelled() {
        val reports = mutableListOf<Long>()
        val output = ByteArrayOutputStream()
        val cancelAfterFirstChunk = object : TransferListener {
            override fun onBytes(transferred: Long, total: Long) { reports += transferred }
            // Cancellation becomes true once two reports exist: the one at 0 before any data and
            // the one after the first chunk.
            override fun isCancelled() = reports.size > 1
        }
        val input = ByteArray(StreamCopy.BUFFER * 3)
        assertThrows(TransferCancelledException::class.java) {
            StreamCopy.copy(ByteArrayInputStream(input), output, input.size.toLong(), cancelAfterFirstChunk)
        }
        // Progress is reported before the first chunk and after each chunk, and the cancel check
        // comes after the report but before the next write, so exactly one BUFFER of the three
        // reaches the output.
        assertEquals(listOf(0L, StreamCopy.BUFFER.toLong()), reports)
        assertEquals(StreamCopy.BUFFER, output.size())
        val whole = ByteArrayOutputStream()
        var last = 0L
        // The lambda serves as the listener; without cancellation the last report equals the full
        // length, 3 × BUFFER.
        StreamCopy.copy(ByteArrayInputStream(input), whole, input.size.toLong()) { done, _ -> last = done }
        assertEquals(input.size.toLong(), last)
        assertEquals(input.size, whole.size())
    }
}
