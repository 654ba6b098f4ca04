package com.telvovel.ezftp.core

/** Authentication failure. */
class LoginFailedException : RuntimeException("Login failed")
