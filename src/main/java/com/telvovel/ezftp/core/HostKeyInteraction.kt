/*
 * Asks whether to trust a challenge; answer does nothing by default.
 */
package com.telvovel.ezftp.core

interface HostKeyInteraction {
    fun ask(challenge: HostKeyChallenge): Boolean

    fun answer(trust: Boolean) {}
}
