/*
 * Immutable details of a server connection, compared field by field.
 */
package com.telvovel.ezftp.core

data class ConnectedServer(
    val profileId: String,
    val protocol: Protocol,
    val host: String,
    val port: Int,
    val home: String,
    val insecure: Boolean
)
