package com.telvovel.ezftp.core

import com.jcraft.jsch.UserInfo

/**
 * Answers JSch's password prompts with the password and never shows a message, so nothing JSch
 * asks or says reaches the screen. There is no passphrase, and yes/no questions are refused.
 */
internal class RedactedUserInfo(private val password: String) : UserInfo {
    override fun getPassphrase(): String? = null

    override fun getPassword(): String = password

    override fun promptPassword(message: String?): Boolean = true

    override fun promptPassphrase(message: String?): Boolean = false

    override fun promptYesNo(message: String?): Boolean = false

    override fun showMessage(message: String?) = Unit
}
