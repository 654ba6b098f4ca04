package com.telvovel.ezftp

import com.telvovel.ezftp.core.ConnectionRequest
import com.telvovel.ezftp.core.FtpsSocketConfig
import com.telvovel.ezftp.core.HostKeyGuard
import com.telvovel.ezftp.core.MemoryHostKeyStore
import com.telvovel.ezftp.core.Protocol
import com.telvovel.ezftp.core.RemoteSessions
import com.telvovel.ezftp.core.TlsHostname
import com.telvovel.ezftp.core.TransferListener
import com.telvovel.ezftp.data.AndroidLocalGateway
import com.telvovel.ezftp.data.AndroidSystemTrust
import com.telvovel.ezftp.stubs.FolderDocumentsProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * What the screen tests leave out of the stand-ins and the loopback servers: writing into a picked
 * folder through the documents stand-in, and moving files over FTPS (SFTP and FTP transfers:
 * RemoteAndTransferTest; the keystore and connecting to each server: ConnectTest).
 */
@RunWith(RobolectricTestRunner::class)
class StandInsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun pickedFolderIsWritten() {
        val storage = Files.createTempDirectory("storage").toFile()
        File(storage, "Picked/inner").mkdirs()
        File(storage, "Picked/a.txt").writeText("alpha")
        FolderDocumentsProvider.register(storage)
        val gateway = AndroidLocalGateway(app)
        val folder = gateway.directoryIdForBookmark(FolderDocumentsProvider.treeUri("Picked").toString())
        gateway.beginWrite(folder, "b.txt").use { it.write("beta".toByteArray()) }
        val written = gateway.findByName(folder, "b.txt")!!
        assertEquals("beta", gateway.open(written.id).use { it.readBytes().decodeToString() })
        gateway.rename(written.id, "c.txt")
        gateway.delete(gateway.findByName(folder, "c.txt")!!.id)
        gateway.mkdir(folder, "made")
        assertEquals(listOf("a.txt", "inner", "made"), gateway.list(folder).map { it.name }.sorted())
        assertTrue(File(storage, "Picked/made").isDirectory)
    }

    @Test fun filesMoveBothWaysOverFtps() = LoopbackServers().use { servers ->
        LoopbackServers.trustTestAuthority()
        val large = Random(7).nextBytes(5_000_000)
        File(servers.root, "large.bin").writeBytes(large)
        RemoteSessions.open(
            ConnectionRequest(Protocol.FTPS_EXPLICIT, "localhost", servers.startFtps(), LoopbackServers.USER, LoopbackServers.PASSWORD.toCharArray(), "/", false),
            HostKeyGuard(MemoryHostKeyStore()) { true },
            FtpsSocketConfig(AndroidSystemTrust.trustManager(), TlsHostname.verifier()),
        ).use { session ->
            session.upload("/up.txt", "up".byteInputStream(), 2, TransferListener.NOOP)
            val out = ByteArrayOutputStream()
            session.download("/large.bin", out, TransferListener.NOOP)
            assertArrayEquals(large, out.toByteArray())
            assertEquals("up", File(servers.root, "up.txt").readText())
        }
    }
}
