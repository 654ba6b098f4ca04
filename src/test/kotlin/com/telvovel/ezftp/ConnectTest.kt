package com.telvovel.ezftp

import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telvovel.ezftp.LoopbackServers.Companion.PASSWORD
import com.telvovel.ezftp.core.Copy
import com.telvovel.ezftp.core.EzFtpController
import com.telvovel.ezftp.core.Fingerprints
import com.telvovel.ezftp.core.ImmediateHostKeyInteraction
import com.telvovel.ezftp.core.Protocol
import com.telvovel.ezftp.core.RemoteEntry
import com.telvovel.ezftp.core.RemoteSession
import com.telvovel.ezftp.core.SavedProfile
import com.telvovel.ezftp.core.SessionOpener
import com.telvovel.ezftp.stubs.AndroidKeyStoreStandIn
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.digest.BuiltinDigests
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 4, 6, 7 and 17: saved servers connected from the Servers screen to the loopback servers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h600dp")
class ConnectTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val container = ApplicationProvider.getApplicationContext<EzFtpApp>().container
    private val served: File = Files.createTempDirectory("served").toFile()

    @Before fun serveDocs() {
        AndroidKeyStoreStandIn.install()
        File(served, "docs").mkdirs()
        File(served, "docs/report.txt").writeText("report")
    }

    private fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** A saved server starting in /docs; with [password] it is kept in the device keystore. */
    private fun saved(name: String, protocol: Protocol, host: String, port: Int, password: String? = null) {
        val id = name.replace(' ', '-')
        container.profiles.upsert(
            SavedProfile(id, name, protocol, host, port, LoopbackServers.USER, "/docs", password != null, protocol == Protocol.FTP, null, null),
        )
        password?.let { container.passwords.save(id, it.toCharArray()) }
    }

    /** Servers, then Connect on the card of the server named [name]. */
    private fun connectTo(name: String) {
        rule.onNodeWithText("Servers").performClick()
        rule.onNode(hasText("Connect") and hasParent(hasAnyChild(hasText(name)))).performScrollTo().performClick()
    }

    private fun typePasswordAndConnect(password: String) {
        rule.onNodeWithTag("password-field").performTextInput(password)
        rule.onNodeWithTag("connect-button").performScrollTo().performClick()
    }

    /** The fingerprint of the SFTP host key in [keyFile], worked out by the server's library. */
    private fun fingerprint(keyFile: Path): String = Fingerprints.grouped(
        KeyUtils.getFingerPrint(BuiltinDigests.sha256, SimpleGeneratorHostKeyProvider(keyFile).loadKeys(null).first().public),
    )

    private fun newKeyFile(): Path = File.createTempFile("host-", ".key").apply { delete(); deleteOnExit() }.toPath()

    /** Job 4 over FTP and SFTP (FTPS: job 7's test): a wrong password, a typed one, then the keystore's. */
    @Test fun connectsToSavedServersWithTypedThenStoredPassword() = LoopbackServers(served).use { servers ->
        saved("Office FTP", Protocol.FTP, "127.0.0.1", servers.startFtp())
        saved("Office SFTP", Protocol.SFTP, "127.0.0.1", servers.startSftp())
        ActivityScenario.launch(MainActivity::class.java).use {
            // No password is saved, so Connect opens the editor to ask for one.
            connectTo("Office FTP")
            typePasswordAndConnect("wrong")
            waitForText(Copy.loginFailed)
            connectTo("Office FTP")
            // "Save password in the device keystore" (the FTP opt-in box is already ticked).
            rule.onNode(isToggleable() and isOff()).performScrollTo().performClick()
            typePasswordAndConnect(PASSWORD)
            waitForText("report.txt")
            connectTo("Office SFTP")
            typePasswordAndConnect(PASSWORD)
            waitForText("Trust this server key?")
            rule.onNodeWithText("Trust").performClick()
            waitForText(Copy.connected(Protocol.SFTP, "127.0.0.1"))
            waitForText("report.txt")
        }
        val sealed = File(ApplicationProvider.getApplicationContext<EzFtpApp>().noBackupFilesDir, "passwords.bin").readBytes().toString(Charsets.ISO_8859_1)
        assertFalse(sealed.contains(PASSWORD))
        // Opened again, the app connects with the password from the keystore.
        ActivityScenario.launch(MainActivity::class.java).use {
            connectTo("Office FTP")
            waitForText("report.txt")
        }
    }

    /** Job 6: a new key is confirmed (refused, then trusted), then known; a changed key is blocked and forgotten. */
    @Test fun sftpServerKeyIsConfirmedThenKeptThenBlockedWhenChanged() {
        val firstKey = newKeyFile()
        val secondKey = newKeyFile()
        var servers = LoopbackServers(served)
        val port = servers.startSftp(hostKey = firstKey)
        saved("Box", Protocol.SFTP, "127.0.0.1", port, PASSWORD)
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                connectTo("Box")
                waitForText("Trust this server key?")
                val shown = fingerprint(firstKey)
                rule.onNodeWithText(shown).assertExists()
                rule.onNodeWithText("Don't trust").performClick()
                waitForText(Copy.hostKeyRejected)
                assertNull(container.hostKeys.find("127.0.0.1", port))
                connectTo("Box")
                waitForText("Trust this server key?")
                rule.onNodeWithText("Trust").performClick()
                waitForText("report.txt")
                assertEquals(shown, Fingerprints.grouped(container.hostKeys.find("127.0.0.1", port)!!.fingerprint))
                // Known now: the next connect lists without asking.
                rule.onNodeWithText("Disconnect").performClick()
                connectTo("Box")
                waitForText("report.txt")
                // The server comes back on the same port with another host key.
                servers.close()
                servers = LoopbackServers(served)
                servers.startSftp(port, secondKey)
                connectTo("Box")
                waitForText("Server key changed")
                rule.onNodeWithText(shown).assertExists()
                rule.onNodeWithText("The server offered ${fingerprint(secondKey)}.", substring = true).assertExists()
                rule.onNodeWithText("Forget saved key").performClick()
                waitForText("Saved key removed for 127.0.0.1")
                assertNull(container.hostKeys.find("127.0.0.1", port))
            }
        } finally {
            servers.close()
        }
    }

    /** Job 7: an untrusted certificate and a certificate for another name are refused; a good one connects. */
    @Test fun ftpsRefusesBadCertificatesAndConnectsWithAGoodOne() = LoopbackServers(served).use { servers ->
        LoopbackServers.trustTestAuthority()
        saved("Self-signed", Protocol.FTPS_EXPLICIT, "localhost", servers.startFtps(LoopbackServers.SELF_SIGNED), PASSWORD)
        saved("Other name", Protocol.FTPS_EXPLICIT, "localhost", servers.startFtps(LoopbackServers.WRONG_NAME), PASSWORD)
        saved("Good", Protocol.FTPS_EXPLICIT, "localhost", servers.startFtps(), PASSWORD)
        ActivityScenario.launch(MainActivity::class.java).use {
            connectTo("Self-signed")
            waitForText(Copy.tlsFailed)
            connectTo("Other name")
            waitForText(Copy.tlsName)
            connectTo("Good")
            waitForText(Copy.connected(Protocol.FTPS_EXPLICIT, "localhost"))
            waitForText("report.txt")
        }
    }

    /** Job 4: a listing cancelled with the screen's scope is not shown as a folder that could not be opened. */
    @Test fun cancelledListingIsNotAFolderFailure() = LoopbackServers(served).use { servers ->
        saved("Office", Protocol.FTP, "127.0.0.1", servers.startFtp(), PASSWORD)
        val listing = CountDownLatch(1)
        val release = CountDownLatch(1)
        val opener = SessionOpener { request, prompt ->
            val opened = container.sessions.open(request, prompt)
            object : RemoteSession by opened {
                override fun list(directory: String): List<RemoteEntry> {
                    listing.countDown()
                    release.await()
                    return opened.list(directory)
                }
            }
        }
        val scope = CoroutineScope(Job())
        val controller = EzFtpController(container.profiles, container.passwords, container.local, opener, container.hostKeys, ImmediateHostKeyInteraction(true), scope, keepAlive = false)
        controller.connect("Office", "")
        assertTrue(listing.await(20, TimeUnit.SECONDS))
        scope.cancel()
        release.countDown()
        runBlocking { scope.coroutineContext.job.join() }
        assertEquals(Copy.connected(Protocol.FTP, "127.0.0.1"), controller.state.value.banner)
    }

    /** Job 17: a dropped connection comes back on Refresh (the keep-alive's restore) and on Reconnect; Disconnect ends it. */
    @Test fun droppedConnectionIsRestoredThenDisconnected() {
        var servers = LoopbackServers(served)
        val port = servers.startFtp()
        saved("Office", Protocol.FTP, "127.0.0.1", port, PASSWORD)
        fun restartServer(newFile: String) {
            servers.close()
            File(served, "docs/$newFile").writeText("new")
            servers = LoopbackServers(served).apply { startFtp(port) }
        }
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                connectTo("Office")
                waitForText("report.txt")
                restartServer("after-drop.txt")
                rule.onAllNodesWithText("Refresh").onLast().performClick()
                waitForText("after-drop.txt")
                waitForText("Reconnected.")
                restartServer("after-reconnect.txt")
                rule.onNodeWithText("Reconnect").performClick()
                waitForText("after-reconnect.txt")
                rule.onNodeWithText("Disconnect").performClick()
                waitForText("Not connected.")
                assertEquals(0, rule.onAllNodesWithText("report.txt").fetchSemanticsNodes().size)
            }
        } finally {
            servers.close()
        }
    }
}
