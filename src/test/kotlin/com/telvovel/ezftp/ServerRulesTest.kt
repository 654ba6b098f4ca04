/*
 * Tests the rules behind the Servers editor, port defaults, saved-profile storage, pane layout and
 * skin lookup by calling each core function directly, with no activity or server. The shared
 * `valid` form passes every check, and each case copies it with one field broken, so a failed
 * assertion points at that one field. The profile cases pin both a lossless round trip and the
 * exact exception type each kind of damaged text raises.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.Copy
import com.telvovel.ezftp.core.EditorState
import com.telvovel.ezftp.core.LayoutPolicy
import com.telvovel.ezftp.core.PaneLayout
import com.telvovel.ezftp.core.ProfileCodec
import com.telvovel.ezftp.core.Protocol
import com.telvovel.ezftp.core.ProtocolDefaults
import com.telvovel.ezftp.core.SavedProfile
import com.telvovel.ezftp.core.editorError
import com.telvovel.ezftp.ui.SkinId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules under the Servers screen, the editor, quick connect, the pane layout and the skins. */
class ServerRulesTest {
    /**
     * This form must pass `editorError` as it stands. The port text " 22 " carries spaces, so port
     * parsing has to trim first. The name is empty, so a name is not required.
     */
    private val valid = EditorState(
        profileId = "p", isNew = true, name = "", protocol = Protocol.SFTP, host = "example.com",
        portText = " 22 ", username = "ann", remoteStart = "/", rememberPassword = false,
        insecureFtpOptIn = false, hasStoredPassword = false, localStartId = null, localStartLabel = null,
    )

    @Test fun editorErrorReportsTheFirstProblem() {
        assertNull(editorError(valid))
        assertEquals("Enter the server address.", editorError(valid.copy(host = "  ")))
        assertEquals("The server address cannot contain spaces.", editorError(valid.copy(host = "my host")))
        // "99999999999" is past the Int range, yet it must give the same port message as "abc"
        // rather than throw, so the port check handles overflowing text.
        listOf("", "abc", "0", "65536", "99999999999").forEach {
            assertEquals(it, "Enter a port from 1 to 65535.", editorError(valid.copy(portText = it)))
        }
        assertNull(editorError(valid.copy(portText = "65535")))
        assertEquals("Enter the user name.", editorError(valid.copy(username = " ")))
        // The same FTP form is blocked without the opt-in and passes with it, so the opt-in flag
        // alone decides the FTP case.
        assertEquals(Copy.ftpBlocked, editorError(valid.copy(protocol = Protocol.FTP)))
        assertNull(editorError(valid.copy(protocol = Protocol.FTP, insecureFtpOptIn = true)))
        // The host is checked before the port, the port before the user name.
        assertEquals("Enter the server address.", editorError(valid.copy(host = "", portText = "", username = "")))
    }

    /**
     * `portAfterProtocolChange` swaps in the new protocol's default only when the text is empty,
     * not a number, or equal to the old protocol's default. Any other number is kept, trimmed, so
     * " 2121 " becomes "2121". For example, "21" going from FTP to SFTP is FTP's default and
     * becomes "22".
     */
    @Test fun portFollowsTheProtocolUnlessThePersonChoseOne() {
        assertEquals(listOf(21, 21, 22), listOf(Protocol.FTP, Protocol.FTPS_EXPLICIT, Protocol.SFTP).map(ProtocolDefaults::port))
        assertEquals("22", ProtocolDefaults.portAfterProtocolChange("21", Protocol.FTP, Protocol.SFTP))
        assertEquals("21", ProtocolDefaults.portAfterProtocolChange("22", Protocol.SFTP, Protocol.FTPS_EXPLICIT))
        assertEquals("22", ProtocolDefaults.portAfterProtocolChange("", Protocol.FTP, Protocol.SFTP))
        assertEquals("22", ProtocolDefaults.portAfterProtocolChange("abc", Protocol.FTP, Protocol.SFTP))
        assertEquals("2121", ProtocolDefaults.portAfterProtocolChange(" 2121 ", Protocol.FTP, Protocol.SFTP))
        // 21 typed for SFTP is the person's own port, so it stays on the way to FTPS.
        assertEquals("21", ProtocolDefaults.portAfterProtocolChange("21", Protocol.SFTP, Protocol.FTPS_EXPLICIT))
        assertEquals("22", ProtocolDefaults.portAfterProtocolChange("22", Protocol.FTP, Protocol.SFTP))
    }

    /**
     * The first name holds a quote, a backslash, a newline, a tab and a carriage return, so the
     * round trip shows `toJson` escapes each one and `fromJson` undoes it.
     */
    @Test fun profilesSurviveTheFileAndABrokenFileIsRefused() {
        val profiles = listOf(
            SavedProfile("a", "Say \"hi\"\\ now\n\ttab\r", Protocol.FTPS_EXPLICIT, "h", 990, "u", "/x y", true, false, null, null),
            SavedProfile("b", "B", Protocol.FTP, "h2", 21, "v", "/", false, true, "tree:/storage/x", "x"),
        )
        assertEquals(profiles, ProfileCodec.fromJson(ProfileCodec.toJson(profiles)))
        // Blank text reads as no profiles rather than as an error.
        assertEquals(emptyList<SavedProfile>(), ProfileCodec.fromJson(" "))
        assertEquals(emptyList<SavedProfile>(), ProfileCodec.fromJson(ProfileCodec.toJson(emptyList())))
        // Key order and spacing are free; booleans read in any case.
        val reordered = """[ { "port" : 22 , "id":"c","name":"C","protocol":"SFTP","host":"h","username":"w",
            "remoteStartDirectory":"/","rememberPassword":TRUE,"insecureFtpOptIn":false,"localStartId":null,"localStartLabel":null } ]"""
        assertEquals(SavedProfile("c", "C", Protocol.SFTP, "h", 22, "w", "/", true, false, null, null), ProfileCodec.fromJson(reordered).single())
        // Damaging a single-profile text keeps each replacement aimed at one field of one object.
        val one = ProfileCodec.toJson(profiles.take(1))
        // Each damaged input maps to one exception type: a bare object or unknown protocol gives
        // IllegalArgumentException, a non-numeric port NumberFormatException, a renamed key
        // NoSuchElementException, a null host NullPointerException.
        assertThrows(IllegalArgumentException::class.java) { ProfileCodec.fromJson("{\"id\":\"a\"}") }
        assertThrows(IllegalArgumentException::class.java) { ProfileCodec.fromJson(one.replace("FTPS_EXPLICIT", "GOPHER")) }
        assertThrows(NumberFormatException::class.java) { ProfileCodec.fromJson(one.replace("990", "port")) }
        assertThrows(NoSuchElementException::class.java) { ProfileCodec.fromJson(one.replace("\"host\"", "\"hast\"")) }
        assertThrows(NullPointerException::class.java) { ProfileCodec.fromJson(one.replace("\"h\"", "null")) }
    }

    /**
     * The breakpoint is inclusive: 599 stacks the panes and 600 puts them side by side. Each skin
     * reads back from its own storage key. A missing key or an unknown one such as "ModernDark"
     * falls back to Classic.
     */
    @Test fun twoPanesFrom600DpAndSkinsReadBackByKey() {
        assertEquals(PaneLayout.StackedTabs, LayoutPolicy.paneLayout(599))
        assertEquals(PaneLayout.SideBySide, LayoutPolicy.paneLayout(600))
        SkinId.entries.forEach { assertEquals(it, SkinId.fromStorage(it.storageKey)) }
        assertEquals(SkinId.Classic, SkinId.fromStorage(null))
        assertEquals(SkinId.Classic, SkinId.fromStorage("ModernDark"))
    }
}
