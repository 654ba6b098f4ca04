package com.telvovel.ezftp.core

/**
 * Form state of the profile editor. [hasStoredPassword] tells the editor whether a password is
 * already on file without exposing the secret itself.
 */
data class EditorState(
    val profileId: String,
    val isNew: Boolean,
    val name: String,
    val protocol: Protocol,
    val host: String,
    val portText: String,
    val username: String,
    val remoteStart: String,
    val rememberPassword: Boolean,
    val insecureFtpOptIn: Boolean,
    val hasStoredPassword: Boolean,
    val localStartId: String?,
    val localStartLabel: String?,
    val error: String? = null,
)
