/*
 * Holds one saved connection: its name, protocol, host, port, username, start folders, and flags
 * for remembering the password and opting into insecure FTP.
 */
package com.telvovel.ezftp.core

data class SavedProfile(
    val id: String,
    val name: String,
    val protocol: Protocol,
    val host: String,
    val port: Int,
    val username: String,
    val remoteStartDirectory: String,
    val rememberPassword: Boolean,
    val insecureFtpOptIn: Boolean,
    val localStartId: String?,
    val localStartLabel: String?,
)
