package com.telvovel.ezftp

import com.telvovel.ezftp.core.ConnectionRequest
import com.telvovel.ezftp.core.FtpsSocketConfig
import com.telvovel.ezftp.core.HostKeyGuard
import com.telvovel.ezftp.core.MemoryHostKeyStore
import com.telvovel.ezftp.core.Protocol
import com.telvovel.ezftp.core.RemoteSessions
import com.telvovel.ezftp.core.TlsHostname
import com.telvovel.ezftp.core.TlsNameMismatchException
import com.telvovel.ezftp.core.TlsTrustException
import com.telvovel.ezftp.core.TransferListener
import com.telvovel.ezftp.data.AndroidLocalGateway
import com.telvovel.ezftp.data.AndroidSystemTrust
import com.telvovel.ezftp.data.KeystorePasswordStore
import com.telvovel.ezftp.stubs.AndroidKeyStoreStandIn
import com.telvovel.ezftp.stubs.FolderDocumentsProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The device stand-ins and the loopback servers, each used through the app's own classes. */
@RunWith(RobolectricTestRunner::class)
class StandInsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun passwordIsSealedInTheKeystoreAndReadBack() {
        AndroidKeyStoreStandIn.install()
        KeystorePasswordStore(app).save("home", "s3cret pass".toCharArray())
        val file = File(app.noBackupFilesDir, "passwords.bin").readBytes().toString(Charsets.ISO_8859_1)
        assertFalse(file.contains("s3cret"))
        assertEquals("s3cret pass", KeystorePasswordStore(app).load("home")?.concatToString())
    }

    @Test fun pickedFolderIsListedAndWritten() {
        val storage = Files.createTempDirectory("storage").toFile()
        File(storage, "Picked/inner").mkdirs()
        File(storage, "Picked/a.txt").writeText("alpha")
        FolderDocumentsProvider.register(storage)
        val gateway = AndroidLocalGateway(app)
        val folder = gateway.directoryIdForBookmark(FolderDocumentsProvider.treeUri("Picked").toString())
        assertEquals("Picked", gateway.label(folder))
        assertEquals(listOf("a.txt:5", "inner:0"), gateway.list(folder).map { "${it.name}:${it.size}" }.sorted())
        gateway.beginWrite(folder, "b.txt").use { it.write("beta".toByteArray()) }
        val written = gateway.findByName(folder, "b.txt")!!
        assertEquals("beta", gateway.open(written.id).use { it.readBytes().decodeToString() })
        gateway.rename(written.id, "c.txt")
        gateway.delete(gateway.findByName(folder, "c.txt")!!.id)
        gateway.mkdir(folder, "made")
        assertEquals(listOf("a.txt", "inner", "made"), gateway.list(folder).map { it.name }.sorted())
        assertTrue(File(storage, "Picked/made").isDirectory)
    }

    @Test fun connectsToEachLoopbackServer() = LoopbackServers().use { servers ->
        LoopbackServers.trustTestAuthority()
        File(servers.root, "hello.txt").writeText("hello")
        val ftps = FtpsSocketConfig(AndroidSystemTrust.trustManager(), TlsHostname.verifier())
        fun open(protocol: Protocol, port: Int) = RemoteSessions.open(
            ConnectionRequest(protocol, "localhost", port, LoopbackServers.USER, LoopbackServers.PASSWORD.toCharArray(), "/", true),
            HostKeyGuard(MemoryHostKeyStore()) { true },
            ftps,
        )
        for ((protocol, port) in listOf(
            Protocol.FTP to servers.startFtp(), Protocol.FTPS_EXPLICIT to servers.startFtps(), Protocol.SFTP to servers.startSftp(),
        )) {
            open(protocol, port).use { session ->
                session.upload("/up-$protocol.txt", "up".byteInputStream(), 2, TransferListener.NOOP)
                val out = ByteArrayOutputStream()
                session.download("/hello.txt", out, TransferListener.NOOP)
                assertEquals("hello", out.toString())
                assertTrue(session.list("/").any { it.name == "up-$protocol.txt" })
            }
        }
        val wrongName = runCatching { open(Protocol.FTPS_EXPLICIT, servers.startFtps(LoopbackServers.WRONG_NAME)) }
        assertTrue(generateSequence(wrongName.exceptionOrNull()) { it.cause }.joinToString(" | "), wrongName.exceptionOrNull() is TlsNameMismatchException)
        val selfSigned = runCatching { open(Protocol.FTPS_EXPLICIT, servers.startFtps(LoopbackServers.SELF_SIGNED)) }
        assertTrue(selfSigned.toString(), selfSigned.exceptionOrNull() is TlsTrustException)
    }
}
