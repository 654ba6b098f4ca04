/*
 * Two Compose screens for saved servers: a list with connect, edit and remove actions, and a form
 * that edits one server. Neither screen owns profile data. It reads a SavedProfile list or an
 * EditorState, and it reports every action upward through callbacks, so the caller holds and
 * changes the real state. Form edits are sent as update functions through onChange. The typed
 * password stays in local composition state and leaves the form only through onConnect. Removal
 * waits for a confirmation dialog driven by pendingDelete, and ProtocolRow draws one selector
 * button per Protocol entry.
 */
package com.telvovel.ezftp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovel.ezftp.core.EditorState
import com.telvovel.ezftp.core.Protocol
import com.telvovel.ezftp.core.ProtocolDefaults
import com.telvovel.ezftp.core.SavedProfile

@Composable
fun ProfilesScreen(
    profiles: List<SavedProfile>,
    onAdd: () -> Unit,
    onEdit: (String) -> Unit,
    onConnect: (String) -> Unit,
    onDelete: (String) -> Unit,
    onBack: () -> Unit
) {
    // Holds the profile whose removal awaits confirmation, and null means no dialog is shown. It
    // uses plain remember rather than rememberSaveable, so it resets if the composition is
    // recreated.
    var pendingDelete by remember { mutableStateOf<SavedProfile?>(null) }
    // Padding comes after verticalScroll, so the 20dp inset sits inside the scrolling content and
    // scrolls along with it.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Servers", fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "Passwords are not stored unless you opt in. They are never written into the server list.",
            style = MaterialTheme.typography.bodyLarge
        )
        // Each card hands only profile.id to the callbacks, never the SavedProfile object itself.
        profiles.forEach { profile ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                tonalElevation = 1.dp
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(profile.name, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    // The protocol label and connection target are separated by two spaces, in the
                    // form "<label>  <user>@<host>:<port>".
                    Text("${ProtocolDefaults.label(profile.protocol)}  ${profile.username}@${profile.host}:${profile.port}")
                    Text("Starts in ${profile.remoteStartDirectory}")
                    // Only Protocol.FTP gets this warning, and the other protocols show no line
                    // here.
                    if (profile.protocol == Protocol.FTP) {
                        Text(
                            "This FTP connection is not encrypted. Password and files travel in the clear.",
                            color = LocalSkin.current.warning
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        EzButton({ onConnect(profile.id) }, Modifier.heightIn(min = 48.dp)) { Text("Connect") }
                        EzOutlinedButton({ onEdit(profile.id) }, Modifier.heightIn(min = 48.dp)) { Text("Edit") }
                        // Remove does not delete anything. It only sets pendingDelete, which makes
                        // the dialog below appear.
                        EzTextButton({ pendingDelete = profile }, Modifier.heightIn(min = 48.dp)) { Text("Remove") }
                    }
                }
            }
        }
        // The hint appears after the loop has drawn nothing, and the Add and Back buttons still
        // render below it.
        if (profiles.isEmpty()) {
            Text("No saved servers yet. Add one to see its files on the right.")
        }
        EzButton(onAdd, Modifier.fillMaxWidth().heightIn(min = 56.dp)) { Text("Add server") }
        EzTextButton(onBack, Modifier.heightIn(min = 48.dp)) { Text("Back to files") }
        // The version text is a literal in this string, followed by the shared tagline constant.
        Text("EzFTP 1.2.4 · $EZ_TAGLINE", style = MaterialTheme.typography.bodyMedium)
        Text("No ads · No analytics · Passwords stay on this device", style = MaterialTheme.typography.bodySmall)
    }

    // The dialog sits outside the Column, so it is not part of the scrolled content. The let binds
    // the profile at composition, so the confirm button deletes that exact id. Confirm calls
    // onDelete and then clears the state, while Cancel or an outside tap only clears it.
    pendingDelete?.let { profile ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                EzTextButton({ onDelete(profile.id); pendingDelete = null }) { Text("Remove") }
            },
            dismissButton = {
                EzTextButton({ pendingDelete = null }) { Text("Cancel") }
            },
            title = { Text("Remove ${profile.name}?") },
            text = {
                Text(
                    "This deletes the saved server and its stored password, if any. " +
                        "Your files on the server are not touched."
                )
            }
        )
    }
}

/**
 * Top-level compile-time constant used in the footer of the server list.
 */
const val EZ_TAGLINE = "No fluff. Just EZ."

@Composable
fun EditorScreen(
    editor: EditorState,
    onChange: ((EditorState) -> EditorState) -> Unit,
    onProtocol: (Protocol) -> Unit,
    onUsePhoneFolder: () -> Unit,
    onClearPhoneFolder: () -> Unit,
    onSave: () -> Unit,
    onConnect: (String) -> Unit,
    onBack: () -> Unit
) {
    // Password is held only in composition state and reset when another profile is edited.
    var password by remember(editor.profileId) { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // isNew only picks the heading, and the form below is the same for new and existing
        // servers.
        Text(if (editor.isNew) "New server" else "Edit server", fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
        // Protocol changes go through onProtocol rather than onChange, so the caller decides what
        // else changes along with the protocol.
        ProtocolRow(editor.protocol, onProtocol)
        // FTP gets a warning box with an opt-in checkbox, and every other protocol gets a short
        // description instead.
        if (editor.protocol == Protocol.FTP) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = LocalSkin.current.warningContainer
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        "Plain FTP is not encrypted. Your password and files can be read by anyone who can " +
                            "see this network. Prefer FTPS or SFTP when the server allows it.",
                        color = LocalSkin.current.warning,
                        fontSize = 16.sp
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The screen only records the opt-in flag. Connect and Save below stay
                        // clickable whether or not it is checked.
                        Checkbox(
                            checked = editor.insecureFtpOptIn,
                            onCheckedChange = { onChange { s -> s.copy(insecureFtpOptIn = it) } }
                        )
                        Text(
                            "Use insecure FTP for this server",
                            modifier = Modifier.weight(1f),
                            color = LocalSkin.current.warning
                        )
                    }
                }
            }
        } else {
            // FTPS_EXPLICIT gets its own text, and any other non-FTP protocol falls through to the
            // SFTP text.
            Text(
                if (editor.protocol == Protocol.FTPS_EXPLICIT) {
                    "Explicit FTPS (AUTH TLS). EzFTP checks the certificate and encrypts file transfers. " +
                        "It will not connect if the certificate is untrusted or the name does not match."
                } else {
                    "SFTP over SSH. The first connection asks you to confirm the server key fingerprint. " +
                        "If that key later changes, the connection is blocked."
                },
                style = MaterialTheme.typography.bodyLarge
            )
        }
        OutlinedTextField(
            value = editor.name,
            onValueChange = { v -> onChange { s -> s.copy(name = v) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Name") },
            singleLine = true,
            colors = ezTextFieldColors()
        )
        OutlinedTextField(
            value = editor.host,
            onValueChange = { v -> onChange { s -> s.copy(host = v) } },
            modifier = Modifier.fillMaxWidth().testTag("host-field"),
            label = { Text("Server address or IP") },
            singleLine = true,
            colors = ezTextFieldColors()
        )
        OutlinedTextField(
            value = editor.portText,
            onValueChange = { v -> onChange { s -> s.copy(portText = v.filter { it.isDigit() }.take(5)) } },
            modifier = Modifier.widthIn(min = 120.dp),
            label = { Text("Port") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            colors = ezTextFieldColors()
        )
        OutlinedTextField(
            value = editor.username,
            onValueChange = { v -> onChange { s -> s.copy(username = v) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Username") },
            singleLine = true,
            colors = ezTextFieldColors()
        )
        // Typing updates only the local password state and never calls onChange, so the typed
        // password is never put into EditorState.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth().testTag("password-field"),
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            colors = ezTextFieldColors()
        )
        // The helper text depends only on hasStoredPassword, not on whether the field is currently
        // blank.
        Text(
            if (editor.hasStoredPassword) {
                "A password is already saved in the device keystore. Leave this blank to use it, or type a new one."
            } else {
                "If you do not save it, the password stays in memory only until you leave the app."
            }
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the rememberPassword flag goes into EditorState. The password itself reaches
            // the caller solely through onConnect, because onSave takes no argument.
            Checkbox(
                checked = editor.rememberPassword,
                onCheckedChange = { onChange { s -> s.copy(rememberPassword = it) } }
            )
            Text("Save password in the device keystore")
        }
        OutlinedTextField(
            value = editor.remoteStart,
            onValueChange = { v -> onChange { s -> s.copy(remoteStart = v) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Start folder on server") },
            singleLine = true,
            colors = ezTextFieldColors()
        )
        // A null localStartLabel shows "none yet" instead of a path.
        Text(editor.localStartLabel?.let { "Phone start folder: $it" } ?: "Phone start folder: none yet")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            EzOutlinedButton(onUsePhoneFolder, Modifier.heightIn(min = 48.dp)) {
                Text("Use this phone folder")
            }
            // This button calls onClearPhoneFolder, so the label shown reflects the folder used
            // once the phone folder is cleared.
            EzTextButton(onClearPhoneFolder) { Text("Use downloads") }
        }
        // The error line renders only while editor.error is non-null.
        editor.error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 16.sp) }
        // Passes the password field's current text, which is an empty string if nothing was typed.
        EzButton(
            { onConnect(password) },
            Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("connect-button")
        ) { Text("Connect") }
        EzOutlinedButton(onSave, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Save server") }
        EzTextButton(onBack) { Text("Back to servers") }
        // The Spacer takes its height from bottom padding, which leaves 24dp of trailing space at
        // the end of the scroll.
        Spacer(Modifier.padding(bottom = 24.dp))
    }
}

/**
 * Draws one button per Protocol entry, in declaration order, each with equal weight. The current
 * protocol is drawn filled and the others outlined, and tapping any of them, including the current
 * one, calls onSelect.
 */
@Composable
private fun ProtocolRow(current: Protocol, onSelect: (Protocol) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Protocol.entries.forEach { protocol ->
            val label = ProtocolDefaults.label(protocol)
            if (protocol == current) {
                EzButton(
                    { onSelect(protocol) },
                    Modifier.weight(1f).heightIn(min = 48.dp)
                ) { Text(label) }
            } else {
                EzOutlinedButton(
                    { onSelect(protocol) },
                    Modifier.weight(1f).heightIn(min = 48.dp)
                ) { Text(label) }
            }
        }
    }
}
