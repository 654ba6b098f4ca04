/*
 * Drives the real MainActivity under Robolectric through Compose UI tests of the local file pane,
 * HTML and ZIP imports, and unzipping. Each test seeds files under the emulated external storage
 * root or the app's imports folder. It sets the all-files-access app op through the shadow
 * AppOpsManager, launches the activity, then taps buttons and waits for text to appear or vanish.
 * Helpers wrap the repeated gestures: a local pane button, the topmost dialog's button, a name
 * prompt, and a picker answered with a URI. Assertions then read the real files on disk as well as
 * the screen.
 */
package com.telvovel.ezftp

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telvovel.ezftp.stubs.FolderDocumentsProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 10, 11, 14, 15 and 16 through the real MainActivity: the local pane, its commands, imports and unzip. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h600dp")
class LocalAndImportTest {
    // Compose runs on the test thread, as on the main thread of a device: with the rule's default unconfined
    // dispatcher, a state written on Dispatchers.IO recomposes on that thread, where a dialog cannot be made.
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Robolectric's external storage directory; every path given to file() and checked on disk is
     * relative to it.
     */
    private val root: File = Environment.getExternalStorageDirectory()
    /**
     * A getter, so each use builds the File afresh; the tests read imported results from this
     * folder under filesDir.
     */
    private val imports get() = File(app.filesDir, "imports")

    /**
     * Polls for up to 10 s until at least one node carries the text; waitUntil throws on timeout,
     * which fails the test. With substring, longer messages that contain the text also match.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The inverse wait: passes only once no node carries exactly this text.
     */
    private fun waitUntilGone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE op for this app's uid and package in the shadow service, so
     * the app's access check sees allowed or ignored. Tests call it before launch, or before
     * cycling the lifecycle so the app checks again.
     */
    private fun allFilesAccess(allowed: Boolean) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName,
        if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED,
    )

    /**
     * Creates missing parent folders before writing, and returns the File.
     */
    private fun file(path: String, text: String) = File(root, path).apply { parentFile?.mkdirs(); writeText(text) }

    /** The local pane's side button (the remote pane has the same buttons further right). */
    private fun tapLocal(text: String) = rule.onAllNodesWithText(text)[0].performClick()

    /** A button of the dialog on top (the unzip chooser stays open under its conflict questions). */
    private fun tapInDialog(text: String) = rule.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).onLast().performClick()

    /**
     * Opens the button's name prompt, replaces the whole text of the field tagged name-field, and
     * confirms in the dialog. ChgDir, MkDir and Rename all use it.
     */
    private fun askName(button: String, name: String) {
        tapLocal(button)
        rule.onNodeWithTag("name-field").performTextReplacement(name)
        tapInDialog("Confirm")
    }

    /**
     * Takes the next activity the app started for a result and feeds back RESULT_OK with the URI
     * as data, as a system picker would. It must run after the tap that opens the picker, or there
     * is no started activity to answer.
     */
    private fun answerPicker(scenario: ActivityScenario<MainActivity>, uri: Uri) = scenario.onActivity {
        val started = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Writes each pair as one entry whose content is the text's UTF-8 bytes. use closes the
     * stream, which finishes the archive, before the target is handed back.
     */
    private fun zip(target: File, vararg entries: Pair<String, String>) = target.apply {
        parentFile?.mkdirs()
        ZipOutputStream(outputStream()).use { out ->
            entries.forEach { (name, text) -> out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()); out.closeEntry() }
        }
    }

    @Test fun localPaneStartsInImportsThenBrowsesTheWholePhone() {
        allFilesAccess(false)
        // A file already in imports lets the first wait prove the pane opened there while access
        // is still refused.
        File(imports, "start.txt").apply { parentFile?.mkdirs() }.writeText("s")
        file("Download/hello.txt", "hi")
        file("Documents/report.txt", "r")
        // Seeded so Android/data exists and can be tapped, to show the refusal.
        file("Android/data/other.app/secret.txt", "x")
        file("Picked/inside-picked.txt", "p")
        // Registered on the storage root so the picker answer below can return a tree URI for the
        // Picked folder.
        FolderDocumentsProvider.register(root)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Without all-files access the pane starts in Imported files; a shortcut asks for access.
            waitForText("start.txt")
            rule.onNodeWithTag("shortcut-Documents").performClick()
            waitForText("No access to Documents", substring = true)
            tapInDialog("Grant access")
            scenario.onActivity {
                // Grant access must start the system screen for all-files access, and start it for
                // a result.
                assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(it).nextStartedActivityForResult.intent.action)
            }
            // Granting and then taking the activity back through STARTED to RESUMED acts like a
            // return from settings, so the app checks access again and lists Documents.
            allFilesAccess(true)
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitForText("report.txt")
            // ChgDir takes an alias; ".." goes up to the storage root.
            askName("ChgDir", "downloads")
            waitForText("hello.txt")
            // From Download, ".." lands on the storage root, where the Picked folder is listed.
            tapLocal("..")
            waitForText("Picked")
            // Android/data is refused with a message and the pane stays where it was.
            rule.onNodeWithText("Android").performClick()
            waitForText("data")
            rule.onNodeWithText("data").performClick()
            waitForText("Android blocks apps from this folder")
            // At 600 dp the side buttons scroll: Home and Refresh sit below the pane until swiped up.
            rule.onAllNodesWithText("Delete")[0].performTouchInput { swipeUp(startY = centerY, endY = centerY - 200) }
            rule.mainClock.advanceTimeBy(1_000)
            tapLocal("Home")
            waitForText("Picked")
            // Written after the listing, so it appears only once Refresh has listed the folder
            // again.
            file("new.txt", "n")
            tapLocal("Refresh")
            waitForText("new.txt")
            // "Open folder..." opens the system picker; the picked folder is listed and kept as a bookmark.
            // The shortcut row scrolls sideways: at 800 dp "Open folder..." sits past the pane's edge until swiped in.
            rule.onNodeWithTag("shortcut-Internal storage").performTouchInput { swipeLeft(startX = centerX, endX = centerX - 300) }
            rule.mainClock.advanceTimeBy(1_000)
            rule.onNodeWithTag("open-folder").performClick()
            scenario.onActivity { FolderDocumentsProvider.answerFolderPicker(it, FolderDocumentsProvider.treeUri("Picked")) }
            waitForText("inside-picked.txt")
            // Exactly one bookmark is stored, labelled after the picked folder.
            assertEquals(listOf("Picked"), (app as EzFtpApp).container.local.bookmarks().map { it.label })
            // The places menu offers the shortcuts and the bookmark, and jumps back to either.
            rule.onAllNodesWithContentDescription("Recent folders")[0].performClick()
            // onLast takes the menu's entry rather than the same text elsewhere on screen.
            rule.onAllNodesWithText("Download").onLast().performClick()
            waitForText("hello.txt")
            rule.onAllNodesWithContentDescription("Recent folders")[0].performClick()
            rule.onAllNodesWithText("Picked").onLast().performClick()
            waitForText("inside-picked.txt")
        }
    }

    @Test fun localFileCommandsMakeViewRenameAndDelete() {
        allFilesAccess(true)
        file("Download/hello.txt", "hi there")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithTag("shortcut-Download").performClick()
            waitForText("hello.txt")
            askName("MkDir", "notes")
            waitForText("notes")
            assertEquals(true, File(root, "Download/notes").isDirectory)
            // Selecting the file first is what View, Rename and Delete act on.
            rule.onNodeWithText("hello.txt").performClick()
            tapLocal("View")
            waitForText("hi there")
            tapInDialog("Close")
            askName("Rename", "greeting.txt")
            waitForText("greeting.txt")
            assertEquals("hi there", File(root, "Download/greeting.txt").readText())
            rule.onNodeWithText("greeting.txt").performClick()
            tapLocal("Delete")
            waitForText("Delete from Local System?")
            // tapInDialog picks the dialog's Delete, not the side button of the same name.
            tapInDialog("Delete")
            waitUntilGone("greeting.txt")
            assertFalse(File(root, "Download/greeting.txt").exists())
        }
    }

    @Test fun indexHtmlSharedOrPickedLandsInImportedFilesAfterAsking() {
        // Shared as a file URI through ACTION_SEND. Launching with this intent imports the file
        // with no further taps, because imports holds no index.html yet.
        val shared = File(app.cacheDir, "index.html").apply { writeText("<html>shared</html>") }
        val share = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("text/html").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))
        ActivityScenario.launch<MainActivity>(share).use { scenario ->
            waitForText("index.html is in Imported files", substring = true)
            assertEquals("<html>shared</html>", File(imports, "index.html").readText())
            val picked = File(app.cacheDir, "picked/index.html").apply { parentFile?.mkdirs(); writeText("<html>picked</html>") }
            rule.onNodeWithText("Options").performClick()
            rule.onNodeWithText("Import HTML").performClick()
            answerPicker(scenario, Uri.fromFile(picked))
            // The second import meets the file from the share, so it asks before replacing.
            waitForText("Replace index.html?")
            tapInDialog("Replace")
            // The replacement is written asynchronously, so the file is polled until it holds the
            // picked text.
            rule.waitUntil(10_000) { File(imports, "index.html").readText() == "<html>picked</html>" }
        }
    }

    @Test fun pickedZipIsPreviewedThenImported() {
        // An existing page.html makes the preview list it as replaced.
        File(imports, "site/page.html").apply { parentFile?.mkdirs() }.writeText("old")
        val site = zip(File(app.cacheDir, "site.zip"), "site/page.html" to "<p>new</p>", "site/style.css" to "p{}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("Options").performClick()
            rule.onNodeWithText("Import ZIP").performClick()
            answerPicker(scenario, Uri.fromFile(site))
            // 13 B is "<p>new</p>" (10 bytes) plus "p{}" (3 bytes).
            waitForText("2 files, 13 B unpacked, into Imported files.")
            waitForText("Already in Imported files and replaced: site/page.html")
            tapInDialog("Import")
            waitForText("Imported 2 files into Imported files. Nothing was uploaded.")
            assertEquals("<p>new</p>", File(imports, "site/page.html").readText())
            assertEquals("p{}", File(imports, "site/style.css").readText())
        }
    }

    @Test fun localZipUnpacksWhereChosenAskingAboutClashes() {
        allFilesAccess(true)
        // 32 MB of zeros in a small archive: unpacking takes long enough to watch the progress strip.
        File(root, "Documents").mkdirs()
        ZipOutputStream(File(root, "Documents/big.zip").outputStream()).use { out ->
            repeat(32) { out.putNextEntry(ZipEntry("part$it.bin")); out.write(ByteArray(1_000_000)); out.closeEntry() }
        }
        // a to d clash with the old files seeded below; docs/e.txt does not clash.
        zip(File(root, "Documents/archive.zip"), "a.txt" to "new", "b.txt" to "new", "c.txt" to "new", "d.txt" to "new", "docs/e.txt" to "new")
        listOf("a", "b", "c", "d").forEach { file("Documents/$it.txt", "old") }
        File(root, "Documents/sub").mkdirs()
        File(root, "Download").mkdirs()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Selects the archive, presses Unzip, and waits for the chooser, which opens on the
            // current folder, Documents.
            fun unzip(name: String) {
                rule.onNodeWithText(name).performClick()
                rule.onNodeWithText("Unzip").performClick()
                waitForText("Destination: Documents")
            }
            rule.onNodeWithTag("shortcut-Documents").performClick()
            waitForText("big.zip")
            // The chooser enters a folder, goes up, jumps to a shortcut, and can make a folder named after the ZIP.
            unzip("big.zip")
            tapInDialog("sub")
            waitForText("Destination: sub")
            tapInDialog("Up")
            waitForText("Destination: Documents")
            tapInDialog("Download")
            waitForText("Destination: Download")
            // The dialog's only toggleable node; switching it on turns the action into unzipping
            // into a folder named after the archive, "big" for big.zip.
            rule.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
            waitForText("Unzip into big")
            tapInDialog("Unzip into big")
            waitForText("Unzipping", substring = true)
            waitForText("Unzipped 32 files into big.")
            // All 32 entries land in Download/big.
            assertEquals(32, File(root, "Download/big").list()!!.size)
            // Clashes are asked about one by one; Cancel stops with nothing written.
            rule.onNodeWithTag("shortcut-Documents").performClick()
            waitForText("archive.zip")
            unzip("archive.zip")
            // Unzip here targets Documents, where a.txt is the first clash.
            tapInDialog("Unzip here")
            waitForText("Replace a.txt?")
            tapInDialog("Cancel")
            waitForText("Unzip cancelled.")
            // Cancel left the old a.txt untouched.
            assertEquals("old", File(root, "Documents/a.txt").readText())
            // archive.zip is still selected, so Unzip reopens the chooser without selecting it
            // again.
            rule.onNodeWithText("Unzip").performClick()
            waitForText("Destination: Documents")
            tapInDialog("Unzip here")
            waitForText("Replace a.txt?")
            tapInDialog("Overwrite")
            waitForText("Replace b.txt?")
            tapInDialog("Skip")
            waitForText("Replace c.txt?")
            // Overwrite all also answers d.txt, so no question is asked for it.
            tapInDialog("Overwrite all")
            // 4 written: a, c, d and docs/e; 1 skipped: b.
            waitForText("Unzipped 4 files into Documents. Skipped 1 existing files.")
            // What was unpacked is selected: a, c, d and the docs folder, not the skipped b.
            waitForText("4 selected (3 files, 1 folder) · 9 B")
            // Only b.txt keeps "old"; docs/e.txt was new, so it was written without asking.
            assertEquals(listOf("new", "old", "new", "new", "new"), listOf("a.txt", "b.txt", "c.txt", "d.txt", "docs/e.txt").map { File(root, "Documents/$it").readText() })
        }
    }
}
