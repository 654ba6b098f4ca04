/*
 * Guard result: trusted, declined at the prompt, or differing from the saved key.
 */
package com.telvovel.ezftp.core

enum class HostKeyDecision { TRUSTED, REJECTED, CHANGED }
