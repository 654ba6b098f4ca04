package com.telvovel.ezftp.core

/** The configured start directory does not exist. */
class StartDirectoryException(val path: String) : RuntimeException("Start directory missing")
