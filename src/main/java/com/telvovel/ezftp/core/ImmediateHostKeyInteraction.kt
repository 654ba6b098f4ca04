/*
 * Interaction whose ask always returns the fixed constructor answer, showing nothing.
 */
package com.telvovel.ezftp.core

class ImmediateHostKeyInteraction(private val trust: Boolean) : HostKeyInteraction {
    override fun ask(challenge: HostKeyChallenge): Boolean = trust
}
