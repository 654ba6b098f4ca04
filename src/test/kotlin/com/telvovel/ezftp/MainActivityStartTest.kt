package com.telvovel.ezftp

import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telvovel.ezftp.stubs.FolderDocumentsProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app starts on its file manager: shared storage, Imported files, a picked folder, a shared file, access. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h600dp")
class MainActivityStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val root: File = Environment.getExternalStorageDirectory()

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun allFilesAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)

    @Test fun listsSharedStorageImportedFilesAndAPickedFolder() {
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        File(root, "Download").mkdirs()
        File(root, "Download/hello.txt").writeText("hi")
        File(root, "Picked").mkdirs()
        File(root, "Picked/inside-picked.txt").writeText("x")
        FolderDocumentsProvider.register(root)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForText("Picked")
            rule.onAllNodesWithText("Download")[1].performClick()
            waitForText("hello.txt")
            rule.onNodeWithText("Options").performClick()
            rule.onNodeWithText("Open imports").performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("hello.txt", substring = true).fetchSemanticsNodes().isEmpty() }
            rule.onNodeWithText("Options").performClick()
            rule.onAllNodesWithText("Open folder", substring = true).onLast().performClick()
            scenario.onActivity { FolderDocumentsProvider.answerFolderPicker(it, FolderDocumentsProvider.treeUri("Picked")) }
            waitForText("inside-picked.txt")
            assertEquals(listOf("Picked"), (app as EzFtpApp).container.local.bookmarks().map { it.label })
            // The places menu jumps to a place without a path by its label.
            rule.onAllNodesWithContentDescription("Recent folders").onFirst().performClick()
            rule.onAllNodesWithText("Download").onLast().performClick()
            waitForText("hello.txt")
            rule.onAllNodesWithContentDescription("Recent folders").onFirst().performClick()
            rule.onAllNodesWithText("Picked").onLast().performClick()
            waitForText("inside-picked.txt")
        }
    }

    @Test fun sharedIndexHtmlLandsInImportedFiles() {
        val page = File(app.cacheDir, "index.html").apply { writeText("<html>shared</html>") }
        val share = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("text/html").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(page))
        ActivityScenario.launch<MainActivity>(share).use {
            waitForText("index.html")
            assertEquals("<html>shared</html>", File(app.filesDir, "imports/index.html").readText())
        }
    }

    @Test fun openedZipIsPreviewedThenImported() {
        val zip = File(app.cacheDir, "site.zip")
        java.util.zip.ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(java.util.zip.ZipEntry("site/page.html"))
            out.write("<p>page</p>".toByteArray())
            out.closeEntry()
        }
        val view = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
            .setDataAndType(Uri.fromFile(zip), "application/zip")
        ActivityScenario.launch<MainActivity>(view).use {
            waitForText("Import ZIP?")
            rule.onNodeWithText("Import").performClick()
            rule.waitUntil(10_000) { File(app.filesDir, "imports/site/page.html").exists() }
            waitForText("site")
        }
    }

    @Test fun grantAccessOpensSettingsAndReturnsToTheFolder() {
        allFilesAccess(AppOpsManager.MODE_IGNORED)
        File(root, "Documents/report.txt").apply { parentFile?.mkdirs() }.writeText("r")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("Documents").performClick()
            waitForText("Grant access")
            rule.onNodeWithTag("grant-access").performClick()
            scenario.onActivity {
                assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(it).nextStartedActivity.action)
            }
            allFilesAccess(AppOpsManager.MODE_ALLOWED)
            scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
            scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
            waitForText("report.txt")
            assertTrue(rule.onAllNodesWithText("Grant access").fetchSemanticsNodes().isEmpty())
        }
    }
}
