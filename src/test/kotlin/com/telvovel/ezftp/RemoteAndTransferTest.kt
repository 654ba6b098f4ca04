package com.telvovel.ezftp

import android.app.AppOpsManager
import android.app.Application
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telvovel.ezftp.core.Copy
import com.telvovel.ezftp.core.Protocol
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 8, 9, 12 and 13 of the GUIDE through MainActivity, quick connect and loopback SFTP and FTP servers. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h600dp")
class RemoteAndTransferTest {
    // Compose runs on the test thread, not on the thread that wrote a state (see LocalAndImportTest).
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * The phone side is the Download folder under Robolectric's external storage directory.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val phone = File(Environment.getExternalStorageDirectory(), "Download")
    /**
     * JUnit makes a new instance for each test, so each test gets fresh servers over its own
     * temporary root.
     */
    private val servers = LoopbackServers()
    private val served: File = servers.root

    /**
     * Closes every server the test started, including the SFTP one that launchAndConnect starts
     * itself.
     */
    @After fun stopServers() = servers.close()

    /**
     * Passes once at least one node shows the text; the match is exact unless substring is set.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until the progress line that starts with [line] shows bytes moved. */
    private fun waitForProgress(line: String) = rule.waitUntil(15_000) {
        // A node counts only when none of its text pieces contains " 0 B", so a progress line that
        // exists but has moved nothing yet does not end the wait.
        rule.onAllNodesWithText(line, substring = true).fetchSemanticsNodes()
            .any { node -> node.config[SemanticsProperties.Text].none { it.text.contains(" 0 B") } }
    }

    /**
     * Uses an exact match, so longer texts that merely contain the label do not hold the wait
     * open.
     */
    private fun waitUntilGone(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** The remote pane's copy of a label both panes show (the local pane comes first). */
    private fun remote(label: String) = rule.onAllNodesWithText(label)[1]

    /**
     * Limits the match to nodes inside a dialog, so a label such as "Delete" or "FTP" does not
     * also hit a pane button with the same text.
     */
    private fun inDialog(label: String) = rule.onNode(hasText(label) and hasAnyAncestor(isDialog()))

    private fun SemanticsNodeInteraction.longPress() = performTouchInput { longClick() }

    /**
     * Quick connect over SFTP, trusting the server key when asked, or with [ftpPort] over plain FTP with
     * the opt-in ticked; the phone pane opens Download.
     */
    private fun launchAndConnect(ftpPort: Int? = null, block: () -> Unit) {
        // Allows the MANAGE_EXTERNAL_STORAGE app op for this package in the AppOpsManager shadow
        // before launch, so the activity sees it from the start.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED,
        )
        phone.mkdirs()
        // Without an FTP port an SFTP server is started here, so FTP callers start their own
        // server and pass its port.
        val port = ftpPort ?: servers.startSftp()
        // The scenario closes after the block, ending the activity before @After stops the
        // servers.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithTag("shortcut-Download").performClick()
            rule.onNodeWithTag("connect").performClick()
            if (ftpPort != null) {
                inDialog("FTP").performClick()
                // The only toggle inside the dialog is taken to be the plain-FTP opt-in named in
                // the KDoc.
                rule.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
            }
            rule.onNodeWithTag("quick-host").performTextInput("127.0.0.1")
            // Replacement discards whatever text the port field already holds.
            rule.onNodeWithTag("quick-port").performTextReplacement(port.toString())
            rule.onNodeWithTag("quick-user").performTextInput(LoopbackServers.USER)
            rule.onNodeWithTag("quick-password").performTextInput(LoopbackServers.PASSWORD)
            rule.onNodeWithTag("quick-connect").performClick()
            // Only the SFTP path expects the host-key Trust prompt; plain FTP connects without
            // one.
            if (ftpPort == null) {
                waitForText("Trust")
                rule.onNodeWithText("Trust").performClick()
            }
            waitForText(Copy.connected(if (ftpPort == null) Protocol.SFTP else Protocol.FTP, "127.0.0.1"))
            block()
        }
    }

    @Test fun remotePaneBrowsesSelectsAndSummarises() {
        File(served, "docs/inner").mkdirs()
        File(served, "docs/a.txt").writeText("alpha")
        File(served, "b.txt").writeText("bb")
        File(served, "c.txt").writeText("ccc")
        launchAndConnect {
            // Only top-level file sizes count: b.txt 2 B plus c.txt 3 B gives 5 B, and the 5 bytes
            // of a.txt inside docs do not.
            waitForText("1 folder, 2 files. Total size: 5 B")
            rule.onNodeWithText("docs").performClick()
            waitForText("a.txt")
            waitForText("/docs")
            // Both panes show "..", so remote takes the second match.
            remote("..").performClick()
            waitForText("b.txt")
            // Tap and long-press mark files; the bar and the summary line count them.
            rule.onNodeWithText("b.txt").performClick()
            waitForText("1 file selected · 2 B")
            waitForText("Selected 1 file. Total size: 2 B")
            rule.onNodeWithText("c.txt").longPress()
            // 2 B plus 3 B is 5 B; both files are now selected.
            waitForText("2 files selected · 5 B")
            waitForText("Selected 2 items. Total size: 5 B")
            rule.onNodeWithText("Select all").performClick()
            // Adding the docs folder leaves the size at 5 B, because folders add no bytes.
            waitForText("3 selected (2 files, 1 folder) · 5 B")
            rule.onNodeWithText("Deselect all").performClick()
            // With nothing selected, the summary line falls back to the listing totals.
            waitForText("1 folder, 2 files. Total size: 5 B")
            rule.onNodeWithText("b.txt").performClick()
            waitForText("Clear")
            rule.onNodeWithText("Clear").performClick()
            waitForText("1 folder, 2 files. Total size: 5 B")
            // ChgDir takes a typed path; Home returns to the start folder; the menu offers recent folders.
            remote("ChgDir").performClick()
            rule.onNodeWithTag("name-field").performTextReplacement("/docs/inner")
            rule.onNodeWithText("Confirm").performClick()
            waitForText("/docs/inner")
            waitForText("0 files. Total size: 0 B")
            remote("Home").performClick()
            waitForText("b.txt")
            // Index 1 picks the remote pane's Recent folders button.
            rule.onAllNodesWithContentDescription("Recent folders")[1].performClick()
            rule.onNodeWithText("/docs/inner").performClick()
            waitForText("0 files. Total size: 0 B")
            // The file is written straight into the served root, so it appears only after Refresh
            // lists the folder again.
            File(served, "docs/inner/new.txt").writeText("new")
            remote("Refresh").performClick()
            waitForText("new.txt")
        }
    }

    @Test fun remoteFileCommands() {
        File(served, "note.txt").writeText("hello preview")
        // big.txt is 300,000 characters and bin.dat contains a zero byte; these reach the
        // too-large and not-text branches of View.
        File(served, "big.txt").writeText("a".repeat(300_000))
        File(served, "bin.dat").writeBytes(byteArrayOf(1, 0, 2))
        launchAndConnect {
            remote("MkDir").performClick()
            rule.onNodeWithTag("name-field").performTextInput("made")
            rule.onNodeWithText("Confirm").performClick()
            waitForText("made")
            assertTrue(File(served, "made").isDirectory)
            rule.onNodeWithText("note.txt").performClick()
            remote("View").performClick()
            waitForText("hello preview")
            rule.onNodeWithText("Close").performClick()
            // Clear empties the selection, so the next View acts on the next file alone.
            rule.onNodeWithText("Clear").performClick()
            rule.onNodeWithText("big.txt").performClick()
            remote("View").performClick()
            waitForText("big.txt is too large to view here.")
            rule.onNodeWithText("Clear").performClick()
            rule.onNodeWithText("bin.dat").performClick()
            remote("View").performClick()
            waitForText("bin.dat is not a text file.")
            rule.onNodeWithText("Clear").performClick()
            rule.onNodeWithText("note.txt").performClick()
            remote("Rename").performClick()
            rule.onNodeWithTag("name-field").performTextReplacement("renamed.txt")
            rule.onNodeWithText("Confirm").performClick()
            waitForText("renamed.txt")
            assertEquals("hello preview", File(served, "renamed.txt").readText())
            assertFalse(File(served, "note.txt").exists())
            // Delete asks first; only the dialog's Delete removes the file.
            rule.onNodeWithText("renamed.txt").performClick()
            remote("Delete").performClick()
            waitForText("Delete from Remote System?")
            // The file is still on disk while the confirmation is open.
            assertTrue(File(served, "renamed.txt").exists())
            inDialog("Delete").performClick()
            waitUntilGone("renamed.txt")
            assertFalse(File(served, "renamed.txt").exists())
        }
    }

    @Test fun uploadQueueAsksBeforeReplacing() {
        File(phone, "pack/in.txt").apply { parentFile?.mkdirs() }.writeText("inside")
        File(phone, "pack/sub/deep.txt").apply { parentFile?.mkdirs() }.writeText("deeper")
        File(phone, "keep.txt").writeText("phone keep")
        File(phone, "swap.txt").writeText("phone swap")
        File(served, "keep.txt").writeText("server keep")
        File(served, "swap.txt").writeText("server swap")
        launchAndConnect {
            waitForText("pack")
            // Index 0 is the phone pane's keep.txt; selecting it there makes Select all apply to
            // the phone side.
            rule.onAllNodesWithText("keep.txt")[0].performClick()
            waitForText("Select all")
            rule.onNodeWithText("Select all").performClick()
            // The phone side lists pack, keep.txt and swap.txt, which gives 2 files and 1 folder.
            waitForText("3 selected (2 files, 1 folder)", substring = true)
            rule.onNodeWithTag("upload").performClick()
            waitForText("Replace keep.txt?")
            inDialog("Keep").performClick()
            waitForText("Replace swap.txt?")
            inDialog("Replace").performClick()
            // Four files go up in total (in.txt, deep.txt, keep.txt and swap.txt); keeping
            // keep.txt leaves 3 uploaded and 1 skipped.
            waitForText("Finished: 3 uploaded, 1 skipped.")
            // The nested pack/sub layout is recreated under the server root.
            assertEquals("inside", File(served, "pack/in.txt").readText())
            assertEquals("deeper", File(served, "pack/sub/deep.txt").readText())
            assertEquals("server keep", File(served, "keep.txt").readText())
            assertEquals("phone swap", File(served, "swap.txt").readText())
        }
    }

    @Test fun stopEndsTheUploadQueue() {
        // A named pipe stands for a slow file: the upload moves only as fast as the test writes into it.
        val pipe = File(phone, "a-pipe.bin").apply { parentFile?.mkdirs() }
        // mkfifo must exit with 0, so the host running the tests needs that command.
        assertEquals(0, ProcessBuilder("mkfifo", pipe.path).start().waitFor())
        File(phone, "z-later.txt").writeText("later")
        // The latch holds the pipe's write end open after 128 KiB until Stop is pressed, so the
        // upload never reaches end of file before it is cancelled.
        val stopped = CountDownLatch(1)
        // A daemon thread cannot keep the JVM alive if the test fails before it is released.
        val writer = thread(isDaemon = true) {
            pipe.outputStream().use { out ->
                out.write(ByteArray(64 * 1024)); out.flush()
                Thread.sleep(300)
                out.write(ByteArray(64 * 1024)); out.flush()
                stopped.await()
            }
        }
        launchAndConnect {
            waitForText("z-later.txt")
            rule.onNodeWithText("z-later.txt").performClick()
            waitForText("Select all")
            rule.onNodeWithText("Select all").performClick()
            rule.onNodeWithTag("upload").performClick()
            // a-pipe.bin is expected as file 1 of 2, ahead of z-later.txt, and the wait needs
            // bytes to have moved before Stop is pressed.
            waitForProgress("File 1 of 2 · Uploading a-pipe.bin")
            inDialog("Stop").performClick()
            // Releases the writer so the pipe closes and the thread can end; the join is bounded
            // at 10 seconds.
            stopped.countDown()
            writer.join(10_000)
            waitForText("Transfer cancelled.")
            // The exact text "Transfer" must disappear after the cancelled message.
            waitUntilGone("Transfer")
            // Stop ended the whole queue, so the second file never reached the server.
            assertFalse(File(served, "z-later.txt").exists())
        }
    }

    @Test fun downloadQueueBringsFoldersAndAsksBeforeReplacing() {
        File(served, "site/css").mkdirs()
        File(served, "site/empty").mkdirs()
        File(served, "site/index.html").writeText("<p>site</p>")
        File(served, "site/css/style.css").writeText("body{}")
        File(served, "notes.txt").writeText("server notes")
        File(phone, "notes.txt").apply { parentFile?.mkdirs() }.writeText("phone notes")
        // A fixed seed makes the 5,000,000 bytes repeatable, so the download can be compared byte
        // for byte.
        val large = Random(13).nextBytes(5_000_000)
        File(served, "site/large.bin").writeBytes(large)
        // Passing a port sends launchAndConnect down the plain-FTP path.
        launchAndConnect(servers.startFtp()) {
            waitForText("site")
            remote("notes.txt").performClick()
            waitForText("Select all")
            rule.onNodeWithText("Select all").performClick()
            // notes.txt and the site folder make 1 file and 1 folder.
            waitForText("2 selected (1 file, 1 folder)", substring = true)
            rule.onNodeWithTag("download").performClick()
            waitForText("Replace notes.txt?")
            inDialog("Replace").performClick()
            // Four files come down: index.html, style.css and large.bin from site, plus notes.txt.
            waitForText("226 Transfer complete. Downloaded 4 files.")
            assertArrayEquals(large, File(phone, "site/large.bin").readBytes())
            assertEquals("<p>site</p>", File(phone, "site/index.html").readText())
            assertEquals("body{}", File(phone, "site/css/style.css").readText())
            // The empty folder is still created even though it holds no files.
            assertTrue(File(phone, "site/empty").isDirectory)
            assertEquals("server notes", File(phone, "notes.txt").readText())
        }
    }

    @Test fun stopEndsAnFtpDownloadAndTheServerFolderStillLists() {
        // Sets the length to 50,000,000 bytes without writing any data.
        RandomAccessFile(File(served, "large.bin"), "rw").use { it.setLength(50_000_000) }
        // At 1,000,000 bytes a second the whole file would take about 50 seconds, so Stop lands
        // mid-transfer, well inside the 15-second waits.
        launchAndConnect(servers.startFtp(downloadRate = 1_000_000)) {
            waitForText("large.bin")
            rule.onNodeWithText("large.bin").performClick()
            rule.onNodeWithTag("download").performClick()
            waitForProgress("Downloading large.bin")
            inDialog("Stop").performClick()
            waitForText("Transfer cancelled.")
            // After the cancel, a new file written on the server shows up on Refresh, so the
            // connection still lists the folder.
            File(served, "after.txt").writeText("after")
            remote("Refresh").performClick()
            waitForText("after.txt")
        }
    }
}
