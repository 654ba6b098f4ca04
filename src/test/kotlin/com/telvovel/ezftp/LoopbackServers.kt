package com.telvovel.ezftp

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.ssl.SslConfigurationFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.TransferRatePermission
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory

/**
 * Real FTP, explicit FTPS (Apache FtpServer) and SFTP (Apache MINA SSHD) servers on 127.0.0.1, on free
 * ports, over [root], with the login [USER] / [PASSWORD]. Each start returns the port; [close] stops all.
 * FTPS certificates come from src/test/resources/tls (see make-keystores.sh there).
 */
class LoopbackServers(val root: File = Files.createTempDirectory("ezftp-served").toFile()) : AutoCloseable {
    private val stops = mutableListOf<() -> Unit>()

    private val hostKey = File.createTempFile("ezftp-host-", ".key").apply { delete(); deleteOnExit() }.toPath()

    /** Plain FTP; a [downloadRate] in bytes a second slows what the server sends. */
    fun startFtp(port: Int = 0, downloadRate: Int = 0): Int = startFtpServer(null, port, downloadRate)

    /** Explicit FTPS with the server key in [keystore]: [LOCALHOST], [WRONG_NAME] or [SELF_SIGNED]. */
    fun startFtps(keystore: String = LOCALHOST, port: Int = 0): Int = startFtpServer(keystore, port)

    /** SFTP; the host key is made in [hostKey] on first use, so another file means a changed key. */
    fun startSftp(port: Int = 0, hostKey: Path = this.hostKey): Int {
        val server = SshServer.setUpDefaultServer()
        server.host = "127.0.0.1"
        server.port = port
        server.keyPairProvider = SimpleGeneratorHostKeyProvider(hostKey)
        server.passwordAuthenticator = PasswordAuthenticator { user, password, _ -> user == USER && password == PASSWORD }
        server.subsystemFactories = listOf(SftpSubsystemFactory())
        server.fileSystemFactory = VirtualFileSystemFactory(root.toPath())
        server.start()
        stops += { server.stop(true) }
        return server.port
    }

    private fun startFtpServer(keystore: String?, port: Int, downloadRate: Int = 0): Int {
        val listenerFactory = ListenerFactory()
        listenerFactory.serverAddress = "127.0.0.1"
        listenerFactory.port = port
        if (keystore != null) {
            listenerFactory.isImplicitSsl = false
            listenerFactory.sslConfiguration = SslConfigurationFactory().apply {
                keystoreFile = resourceFile(keystore)
                keystorePassword = STORE_PASSWORD
                keystoreType = "PKCS12"
            }.createSslConfiguration()
        }
        val listener = listenerFactory.createListener()
        val users = PropertiesUserManagerFactory().createUserManager()
        users.save(BaseUser().apply {
            name = USER
            password = PASSWORD
            homeDirectory = root.absolutePath
            authorities = listOf(WritePermission(), TransferRatePermission(downloadRate, 0))
        })
        val factory = FtpServerFactory()
        factory.userManager = users
        factory.addListener("default", listener)
        val server = factory.createServer()
        server.start()
        stops += { server.stop() }
        return listener.port
    }

    override fun close() {
        stops.asReversed().forEach { runCatching(it) }
        stops.clear()
    }

    companion object {
        const val USER = "tester"
        const val PASSWORD = "loopback-pass"
        const val LOCALHOST = "tls/localhost.p12"
        const val WRONG_NAME = "tls/wrong-name.p12"
        const val SELF_SIGNED = "tls/self-signed.p12"
        private const val STORE_PASSWORD = "ezftp-test"

        /** Makes this JVM trust the test CA (and nothing else) through javax.net.ssl.trustStore. */
        fun trustTestAuthority() {
            System.setProperty("javax.net.ssl.trustStore", resourceFile("tls/trust.p12").absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }

        private fun resourceFile(name: String): File {
            val file = File.createTempFile("ezftp-", "-" + name.substringAfter('/'))
            file.deleteOnExit()
            LoopbackServers::class.java.classLoader.getResourceAsStream(name)!!.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            return file
        }

        /** Starts all three over a temporary folder for someone trying the app; Enter stops them. */
        @JvmStatic
        fun main(args: Array<String>) {
            LoopbackServers().use { servers ->
                println("Serving ${servers.root} as $USER / $PASSWORD on 127.0.0.1 (host name localhost for FTPS):")
                println("FTP ${servers.startFtp()}, FTPS ${servers.startFtps()}, SFTP ${servers.startSftp()}")
                readLine()
            }
        }
    }
}
