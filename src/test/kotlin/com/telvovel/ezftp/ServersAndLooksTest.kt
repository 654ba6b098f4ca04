package com.telvovel.ezftp

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telvovel.ezftp.stubs.AndroidKeyStoreStandIn
import com.telvovel.ezftp.ui.SkinDownloadShortcutSample
import com.telvovel.ezftp.ui.SkinGrantAccessSample
import com.telvovel.ezftp.ui.SkinId
import com.telvovel.ezftp.ui.SkinMultiSelectSample
import com.telvovel.ezftp.ui.SkinQueueProgressSample
import com.telvovel.ezftp.ui.SkinSample
import com.telvovel.ezftp.ui.SkinSelectAllSample
import com.telvovel.ezftp.ui.SkinServersSample
import java.net.ServerSocket
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 2, 3, 5, 18 and 19 through the real MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h600dp")
class ServersAndLooksTest {
    /**
     * An empty rule launches no activity of its own; it finds the Compose content of whatever
     * activity ActivityScenario starts.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    /**
     * This counts matches instead of asserting, so it can be polled in waitUntil and negated. It
     * returns false on zero matches rather than failing.
     */
    private fun shown(text: String, substring: Boolean = true) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws a timeout error after 10,000 ms if the condition never holds.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shown(text) }
    private fun waitGone(text: String) = rule.waitUntil(10_000) { !shown(text) }
    /**
     * onNodeWithText requires exactly one match, so this fails when the text appears twice; that
     * case uses onAllNodesWithText instead.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /** Taps on the scrolling Servers and editor screens. */
    private fun scrollTap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Clearing first makes the typed text replace the field's content, not append to it. The node
     * is looked up again after clearing.
     */
    private fun type(label: String, text: String) {
        rule.onNodeWithText(label).performTextClearance()
        rule.onNodeWithText(label).performTextInput(text)
    }

    /**
     * Quick connect fields are found by test tag, not by label text.
     */
    private fun typeQuick(tag: String, text: String) {
        rule.onNodeWithTag(tag).performTextClearance()
        rule.onNodeWithTag(tag).performTextInput(text)
    }

    @Test fun savedServersAreListedAddedEditedAndRemoved() {
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("Servers")
            waitFor("No saved servers yet")
            scrollTap("Add server")
            type("Server address or IP", "files.example.com")
            type("Username", "bob")
            scrollTap("Save server")
            // Only the address and user were typed, so the row shows the new server's default
            // protocol and port: SFTP and 22.
            waitFor("SFTP  bob@files.example.com:22")
            scrollTap("Edit")
            waitFor("Edit server")
            type("Name", "Work files")
            scrollTap("Save server")
            waitFor("Work files")
            scrollTap("Remove")
            waitFor("Remove Work files?")
            tap("Cancel")
            waitGone("Remove Work files?")
            scrollTap("Remove")
            waitFor("Remove Work files?")
            // While the dialog is open, "Remove" matches both the row button and the dialog's
            // confirm button; the test takes the last match as the dialog's.
            rule.onAllNodesWithText("Remove").onLast().performClick()
            waitFor("No saved servers yet")
            scrollTap("Back to files")
            waitFor("Local System")
        }
    }

    @Test fun serverEditorSetsPortsChecksTheFormAndSavesTheChoices() {
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("Servers")
            scrollTap("Add server")
            waitFor("New server")
            // An exact match shows that a new server starts on SFTP's port, 22.
            assertTrue(shown("22", substring = false))
            scrollTap("Save server")
            waitFor("Enter the server address.")
            type("Server address or IP", "my host")
            scrollTap("Save server")
            waitFor("The server address cannot contain spaces.")
            type("Server address or IP", "myhost")
            // Choosing FTP shows the unencrypted warning and moves the untouched port to 21.
            scrollTap("FTP")
            waitFor("Plain FTP is not encrypted")
            assertTrue(shown("21", substring = false))
            type("Port", "70000")
            scrollTap("Save server")
            waitFor("Enter a port from 1 to 65535.")
            // A port the person typed stays through protocol switches.
            type("Port", "2121")
            scrollTap("SFTP")
            scrollTap("FTP")
            assertTrue(shown("2121", substring = false))
            scrollTap("Save server")
            // With the address and port now valid, the next error is the user name, the same order
            // editorError keeps.
            waitFor("Enter the user name.")
            type("Username", "ann")
            scrollTap("Save server")
            // All fields are valid here, so only the missing FTP opt-in blocks saving.
            waitFor("Plain FTP stays off until you tick the warning")
            // The first two toggleable nodes, by position, are ticked here; after reopening, the
            // editor must show both still on.
            rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
            rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
            assertTrue(shown("Phone start folder: none yet"))
            scrollTap("Use this phone folder")
            waitFor("Phone start folder: Internal storage")
            // "Use downloads" clears the chosen phone folder back to none; a folder is set again
            // before saving.
            scrollTap("Use downloads")
            waitFor("Phone start folder: none yet")
            scrollTap("Use this phone folder")
            type("Start folder on server", "/pub")
            scrollTap("Save server")
            waitFor("FTP  ann@myhost:2121")
            // The saved row shows the start folder and an unencrypted note for FTP.
            assertTrue(shown("Starts in /pub") && shown("This FTP connection is not encrypted."))
            scrollTap("Edit")
            waitFor("Phone start folder: Internal storage")
            rule.onAllNodes(isToggleable())[0].assertIsOn()
            rule.onAllNodes(isToggleable())[1].assertIsOn()
        }
    }

    /**
     * Binding port 0 and closing the socket yields a port with nothing listening, so the
     * connection attempt fails. Even so, the test expects the server to be saved.
     */
    @Test fun quickConnectChecksItsFieldsAndLeavesASavedServer() {
        val closedPort = ServerSocket(0).use { it.localPort }
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("Connect")
            // Pressing connect with empty fields gives the combined field error.
            rule.onNodeWithTag("quick-connect").performClick()
            waitFor("Enter a host, user name, and port.")
            tap("Connect")
            assertTrue(shown("22", substring = false))
            tap("FTP")
            assertTrue(shown("21", substring = false))
            typeQuick("quick-host", "127.0.0.1")
            typeQuick("quick-port", "$closedPort")
            typeQuick("quick-user", "bob")
            typeQuick("quick-password", "secret")
            // The only toggleable node on the quick connect form is ticked before connecting over
            // FTP.
            rule.onNode(isToggleable()).performClick()
            rule.onNodeWithTag("quick-connect").performClick()
            tap("Servers")
            waitFor("FTP  bob@127.0.0.1:$closedPort")
        }
    }

    /**
     * The second launch is a new activity, so "current" there must come from the stored choice,
     * not from the first activity's state.
     */
    @Test fun chosenSkinAppliesAtOnceAndIsRemembered() {
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("Options")
            waitFor("Classic  ·  current")
            assertTrue(shown("Modern Dark") && shown("Clean Light"))
            rule.onNodeWithTag("skin-ModernDark").performScrollTo().performClick()
            waitFor("Modern Dark  ·  current")
            assertTrue(!shown("Classic  ·  current"))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("Options")
            waitFor("Modern Dark  ·  current")
        }
    }

    @Test fun logHelpOptionsAndTheTwoPaneLayouts() {
        // A real FTP server on a free port; use closes it when the test ends.
        LoopbackServers().use { servers ->
            val port = servers.startFtp()
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                tap("Connect")
                tap("FTP")
                typeQuick("quick-host", "127.0.0.1")
                typeQuick("quick-port", "$port")
                typeQuick("quick-user", LoopbackServers.USER)
                typeQuick("quick-password", LoopbackServers.PASSWORD)
                rule.onNode(isToggleable()).performClick()
                rule.onNodeWithTag("quick-connect").performClick()
                // The log box shows the connection; the FTP chip on the remote pane opens Help.
                waitFor("Connected to FTP 127.0.0.1.")
                tap("FTP unencrypted")
                waitFor("ezFTP Local Commander Help")
                tap("Close")
                tap("Options")
                waitFor("Startup folder:")
                tap("Close")
                waitGone("Startup folder:")
                // Side by side: dragging the divider widens the local pane; a double tap on a title
                // maximizes that pane and another gives both back.
                val localWidth = { rule.onNodeWithText("Local System").fetchSemanticsNode().size.width }
                // A point on the divider, just above its Upload button.
                val grip = {
                    val upload = rule.onNodeWithContentDescription("Upload to server").fetchSemanticsNode().boundsInRoot
                    Offset(upload.center.x, upload.top - 20f)
                }
                val before = localWidth()
                val start = grip()
                // This drags 200 px to the right over 300 ms, starting from the grip point.
                rule.onRoot().performTouchInput { swipe(start, start + Offset(200f, 0f), 300) }
                rule.waitForIdle()
                assertTrue(localWidth() > before)
                // Dragged far past the left edge, the divider stops and both panes stay.
                val moved = grip()
                // The drag target is x = -2000, far left of the screen; both pane titles must
                // still be present afterwards.
                rule.onRoot().performTouchInput { swipe(moved, Offset(-2000f, moved.y), 300) }
                rule.waitForIdle()
                assertTrue(shown("Local System") && shown("Remote System"))
                // A double tap on the local title hides the remote pane; a second double tap must
                // bring it back.
                rule.onNodeWithText("Local System").performTouchInput { doubleClick() }
                waitGone("Remote System")
                Thread.sleep(400)
                rule.onNodeWithText("Local System").performTouchInput { doubleClick() }
                waitFor("Remote System")
                // Below 600 dp one pane shows at a time.
                RuntimeEnvironment.setQualifiers("w400dp-h600dp")
                scenario.recreate()
                waitFor("Show remote")
                assertTrue(!shown("Remote System"))
                tap("Show remote")
                waitFor("Remote System")
                assertTrue(!shown("Local System") && shown("Show local"))
            }
        }
    }
}

/** Job 20: the skin samples render the route with their sample states, in each skin. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h600dp")
class SkinSamplesTest {
    private val rule = createComposeRule()

    // The compose rule starts a bare ComponentActivity, which the app's manifest does not declare.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // This adds ComponentActivity to Robolectric's package manager only when it is
            // missing, so repeated tests do not register it twice.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(rule)

    @Test fun samplesShowTheirStatesInEverySkin() {
        // setContent may be called only once per compose rule, so one composition reads this
        // state, and each sample is swapped in by assigning it.
        val content = mutableStateOf<@Composable () -> Unit>({})
        rule.setContent { content.value() }
        // Each swap waits for idle and then asserts every text as a substring, using the text as
        // the failure message.
        fun expect(vararg texts: String, sample: @Composable () -> Unit) {
            content.value = sample
            rule.waitForIdle()
            texts.forEach { assertTrue(it, rule.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty()) }
        }
        // Only the main sample is rendered in every skin; the other samples run once, in the
        // default skin.
        SkinId.entries.forEach { skin ->
            expect("notes.txt", "readme.txt", "/home/demo", "Directory listing of /home/demo successful.") {
                SkinSample(skin = skin)
            }
        }
        expect("Example FTP", "SFTP  demo@ftp.example.com:22") { SkinServersSample() }
        expect("No access to Download. Tap Grant access", "Uploads") { SkinGrantAccessSample() }
        expect("Opened Download.") { SkinDownloadShortcutSample() }
        expect("3 files selected on the phone.") { SkinMultiSelectSample() }
        expect("Uploading notes.txt", "Stop") { SkinQueueProgressSample() }
        expect("5 items selected on the phone.") { SkinSelectAllSample() }
    }
}
