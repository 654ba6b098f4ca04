/*
 * Single-method callback the guard uses to decide on unknown keys.
 */
package com.telvovel.ezftp.core

fun interface HostKeyPrompt {
    fun decide(challenge: HostKeyChallenge): Boolean
}
