package com.telvovel.ezftp

import com.telvovel.ezftp.core.ConnectionDrop
import com.telvovel.ezftp.core.Copy
import com.telvovel.ezftp.core.DisconnectCause
import com.telvovel.ezftp.core.Fingerprints
import com.telvovel.ezftp.core.FolderAccessExpiredException
import com.telvovel.ezftp.core.FolderAccessNeededException
import com.telvovel.ezftp.core.FolderBlockedException
import com.telvovel.ezftp.core.FtpPolicy
import com.telvovel.ezftp.core.HostKeyChallenge
import com.telvovel.ezftp.core.HostKeyChangedException
import com.telvovel.ezftp.core.HostKeyCodec
import com.telvovel.ezftp.core.HostKeyDecision
import com.telvovel.ezftp.core.HostKeyGuard
import com.telvovel.ezftp.core.HostKeyRejectedException
import com.telvovel.ezftp.core.ImportTooLargeException
import com.telvovel.ezftp.core.InsecureFtpBlockedException
import com.telvovel.ezftp.core.LoginFailedException
import com.telvovel.ezftp.core.MemoryHostKeyStore
import com.telvovel.ezftp.core.PasswordFileCodec
import com.telvovel.ezftp.core.Protocol
import com.telvovel.ezftp.core.StartDirectoryException
import com.telvovel.ezftp.core.TlsHostname
import com.telvovel.ezftp.core.TlsNameMismatchException
import com.telvovel.ezftp.core.TlsTrustException
import com.telvovel.ezftp.core.TransferCancelledException
import com.telvovel.ezftp.core.TrustedHostKey
import com.telvovel.ezftp.core.UnsafeFileNameException
import com.telvovel.ezftp.core.UserFacing
import com.telvovel.ezftp.core.ZipRejectedException
import com.telvovel.ezftp.core.classifyDisconnect
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.apache.commons.net.ftp.FTPConnectionClosedException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under connecting: server keys, saved secrets, certificate names, failures in words, drops. */
class ConnectRulesTest {
    @Test fun hostKeyGuardAsksAboutNewKeysOnlyAndFlagsAChangedOne() {
        val store = MemoryHostKeyStore()
        var trust = false
        val asked = mutableListOf<HostKeyChallenge>()
        val guard = HostKeyGuard(store) { asked += it; trust }
        val key = byteArrayOf(1, 2, 3)
        assertEquals(HostKeyDecision.REJECTED, guard.evaluate("Files.Example.", 22, "ssh-ed25519", key))
        assertNull(store.find("files.example", 22))
        trust = true
        assertEquals(HostKeyDecision.TRUSTED, guard.evaluate("Files.Example.", 22, "ssh-ed25519", key))
        assertEquals(HostKeyChallenge("files.example", 22, "ssh-ed25519", Fingerprints.sha256OpenSsh(key)), asked.last())
        assertEquals(HostKeyDecision.TRUSTED, guard.evaluate("files.example", 22, "ssh-ed25519", byteArrayOf(1, 2, 3)))
        // A saved host is never asked about again, even when its key changed.
        assertEquals(HostKeyDecision.CHANGED, guard.evaluate("files.example", 22, "ssh-ed25519", byteArrayOf(1, 2, 4)))
        assertEquals(2, guard.promptCalls)
        // Another port is another server.
        assertEquals(HostKeyDecision.TRUSTED, guard.evaluate("files.example", 2222, "ssh-ed25519", byteArrayOf(1, 2, 4)))
        assertEquals(3, guard.promptCalls)
    }

    @Test fun savedHostKeysAndPasswordsReadBackAndDamageIsRefused() {
        val keys = listOf(
            TrustedHostKey("Files.Example.", 2222, "ssh-ed25519", "SHA256:abc", byteArrayOf(0, -1, 7)),
            TrustedHostKey("10.0.0.1", 22, "rsa-sha2-512", "SHA256:def", ByteArray(0)),
        )
        assertEquals(listOf(keys[0].copy(host = "files.example"), keys[1]), HostKeyCodec.decode(HostKeyCodec.encode(keys) + "\n"))
        assertEquals(emptyList<TrustedHostKey>(), HostKeyCodec.decode(" \n"))
        assertThrows(IllegalArgumentException::class.java) { HostKeyCodec.decode("host\t22\tssh-ed25519\tSHA256:abc") }

        val secrets = mapOf("b" to byteArrayOf(0, 1), "a-1" to "pässword ok".toByteArray())
        val bytes = PasswordFileCodec.encode(secrets)
        assertEquals(secrets.mapValues { it.value.toList() }, PasswordFileCodec.decode(bytes).mapValues { it.value.toList() })
        assertArrayEquals(bytes, PasswordFileCodec.encode(secrets.entries.reversed().associate { it.toPair() }))
        assertEquals(0, PasswordFileCodec.encode(emptyMap()).size)
        assertEquals(emptyMap<String, ByteArray>(), PasswordFileCodec.decode(ByteArray(0)))
        assertThrows(IllegalArgumentException::class.java) { PasswordFileCodec.encode(mapOf("my id" to byteArrayOf(1))) }
        assertThrows(IllegalArgumentException::class.java) { PasswordFileCodec.decode(" AQI=".toByteArray()) }
        assertThrows(IllegalArgumentException::class.java) { PasswordFileCodec.decode("no-separator".toByteArray()) }
    }

    @Test fun certificateNamesMatchSansWildcardsAndIpsWithTheCommonNameOnlyWithoutSans() {
        // SAN dns:*.example.com and ip:127.0.0.1, CN=cn-only.example.
        val withSans = certificate(WITH_SANS)
        assertTrue(TlsHostname.matches("files.example.com", withSans))
        assertTrue(TlsHostname.matches("FILES.Example.com.", withSans))
        assertFalse(TlsHostname.matches("example.com", withSans))
        assertFalse(TlsHostname.matches("a.files.example.com", withSans))
        assertFalse(TlsHostname.matches("cn-only.example", withSans))
        assertTrue(TlsHostname.matches("127.0.0.1", withSans))
        assertFalse(TlsHostname.matches("127.0.0.2", withSans))
        // No SAN at all: CN=files.example.com is used, but never for an IP address.
        val commonNameOnly = certificate(COMMON_NAME_ONLY)
        assertTrue(TlsHostname.matches("files.example.com", commonNameOnly))
        assertFalse(TlsHostname.matches("other.example.com", commonNameOnly))
        assertFalse(TlsHostname.matches("127.0.0.1", commonNameOnly))
        assertFalse(TlsHostname.dnsMatches("example.com", "*.example.com"))
        assertFalse(TlsHostname.dnsMatches(".example.com", "*.example.com"))
    }

    @Test fun userFacingNamesEachKnownFailureAndRedactsTheRest() {
        val cause = IOException("handshake")
        val unreachable = "Could not open a connection to the server. Check the address, port, and network."
        val cases = listOf(
            InsecureFtpBlockedException() to Copy.ftpBlocked,
            HostKeyRejectedException() to Copy.hostKeyRejected,
            HostKeyChangedException("h", 22, "SHA256:new", "ssh-ed25519") to Copy.hostKeyChanged("SHA256:new"),
            TlsNameMismatchException(cause) to Copy.tlsName,
            TlsTrustException(cause) to Copy.tlsFailed,
            LoginFailedException() to Copy.loginFailed,
            StartDirectoryException("/gone") to Copy.startDirectory("/gone"),
            TransferCancelledException("a.txt") to Copy.cancelled("a.txt"),
            TransferCancelledException("") to Copy.partialCancel,
            FolderAccessExpiredException("Photos") to Copy.folderAccess("Photos"),
            FolderAccessNeededException("Documents") to Copy.noFolderAccess("Documents"),
            ZipRejectedException("The ZIP is too big.") to "The ZIP is too big.",
            FolderBlockedException() to "Android blocks apps from this folder",
            ImportTooLargeException() to "That file is larger than EzFTP will import in one step.",
            UnsafeFileNameException("a/b") to "The file name a/b cannot be used.",
            UnknownHostException("nowhere.example") to Copy.unknownHost("nowhere.example"),
            ConnectException("refused") to unreachable,
            SocketTimeoutException("timed out") to unreachable,
        )
        // Each is found inside a wrapper, and the outermost known failure wins.
        for ((error, message) in cases) assertEquals(message, UserFacing.describe(RuntimeException("wrapped", error)))
        assertEquals(Copy.loginFailed, UserFacing.describe(LoginFailedException().initCause(ConnectException())))
        // Anything else keeps its own message, secrets of three or more characters hidden, cut to 180.
        assertEquals(
            "The request did not finish. User bob (••••) refused with pw",
            UserFacing.describe(IOException("User bob (hunter2) refused with pw"), listOf("hunter2", "pw")),
        )
        assertEquals("The request did not finish. ".length + 180, UserFacing.describe(IOException("x".repeat(500))).length)
        assertEquals("The request did not finish. The request did not finish.", UserFacing.describe(IOException()))
    }

    @Test fun aFailedConnectIsAChangedKeyALoginProblemOrItsOwnWords() {
        val changed = classifyDisconnect(IOException("kex", HostKeyChangedException("h", 22, "SHA256:new", "ssh-ed25519")), true, null, "SHA256:old")
        assertEquals(DisconnectCause.ChangedHostKey("ssh-ed25519", "SHA256:old", "SHA256:new"), changed)
        assertEquals(Copy.hostKeyChanged("SHA256:new"), changed.message)
        assertEquals(DisconnectCause.ChangedHostKey("", "SHA256:old", "SHA256:seen"), classifyDisconnect(IOException("x"), true, "SHA256:seen", "SHA256:old"))
        val refused = ConnectException("refused")
        assertEquals(DisconnectCause.Failure(UserFacing.describe(refused)), classifyDisconnect(refused, true, "SHA256:old", "SHA256:old"))
        assertEquals(Copy.loginFailed, classifyDisconnect(IOException("auth", LoginFailedException()), true, null, null).message)
        assertEquals(Copy.passwordNeeded, classifyDisconnect(LoginFailedException(), false, null, null).message)
    }

    @Test fun onlyADroppedConnectionIsWorthRestoring() {
        for (dropped in listOf(
            IOException("list failed", SocketException("Connection reset")),
            FTPConnectionClosedException(),
            IOException("421 Service not available, closing control connection."),
            IOException("Reply: 421 Timeout"),
            IOException("Broken pipe (Write failed)"),
            IOException("Software caused connection abort"),
        )) assertTrue(dropped.toString(), ConnectionDrop.isRecoverable(dropped))
        for (kept in listOf(LoginFailedException(), IOException("550 No such file"), StartDirectoryException("/x"), IOException())) {
            assertFalse(kept.toString(), ConnectionDrop.isRecoverable(kept))
        }
    }

    @Test fun plainFtpNeedsTheOptInAndOnlyPlainFtp() {
        assertThrows(InsecureFtpBlockedException::class.java) { FtpPolicy.requireOptIn(Protocol.FTP, false) }
        FtpPolicy.requireOptIn(Protocol.FTP, true)
        FtpPolicy.requireOptIn(Protocol.FTPS_EXPLICIT, false)
        FtpPolicy.requireOptIn(Protocol.SFTP, false)
    }

    private fun certificate(pem: String) =
        CertificateFactory.getInstance("X.509").generateCertificate(pem.trimIndent().byteInputStream()) as X509Certificate

    private companion object {
        // Made with keytool -genkeypair (EC), exported with -exportcert -rfc.
        const val WITH_SANS = """
            -----BEGIN CERTIFICATE-----
            MIIBbzCCARSgAwIBAgIJALk/bkjlzFETMAoGCCqGSM49BAMCMBoxGDAWBgNVBAMT
            D2NuLW9ubHkuZXhhbXBsZTAgFw0yNjEyMTYyMTM5NDNaGA8yMTI2MTEyMjIxMzk0
            M1owGjEYMBYGA1UEAxMPY24tb25seS5leGFtcGxlMFkwEwYHKoZIzj0CAQYIKoZI
            zj0DAQcDQgAEyDyikrifXe32U0b7octioBM2cldECndPvtjzvx1n3u39Y9OH4eii
            CQyDbvr1hUvFpuSldutY7tpx0aHGK6PSTqNBMD8wHQYDVR0OBBYEFB5444/fXQm4
            yioTnnz9fzU5LQD2MB4GA1UdEQQXMBWCDSouZXhhbXBsZS5jb22HBH8AAAEwCgYI
            KoZIzj0EAwIDSQAwRgIhAPYja7Un08K8SdFwdU31G63lEMIgipoWx+ZMm3ajdksW
            AiEA125iSMpxOLXXZW/TnDrNCth+WRAOL04beXSseFRBiB8=
            -----END CERTIFICATE-----
        """
        const val COMMON_NAME_ONLY = """
            -----BEGIN CERTIFICATE-----
            MIIBcjCCARegAwIBAgIIEw3EylO7KkowCgYIKoZIzj0EAwIwLDEOMAwGA1UEChMF
            RXpGVFAxGjAYBgNVBAMTEWZpbGVzLmV4YW1wbGUuY29tMCAXDTI2MTIxNjIxMzk0
            NVoYDzIxMjYxMTIyMjEzOTQ1WjAsMQ4wDAYDVQQKEwVFekZUUDEaMBgGA1UEAxMR
            ZmlsZXMuZXhhbXBsZS5jb20wWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAATygW3e
            6CjpCzrZ17qordV+fjPG1bf8vT8IWc7tugHumqThTE6qKv5xBdKEnzZy+W9vuzjW
            o9mGjuHJNeSNYLtZoyEwHzAdBgNVHQ4EFgQUNTnvTBdmlPinpcszdUostwwQQNUw
            CgYIKoZIzj0EAwIDSQAwRgIhAMRQ1fJBuINL6EPH5xA/PpAb5nDhVz48yI+Nohk5
            MiQlAiEAqKBTAHIgr0tsqR+iWMQQaPd4E3rhBJEy2OsYqn6Hq0I=
            -----END CERTIFICATE-----
        """
    }
}
