package com.telvovel.ezftp.core

/** The access grant for the local folder [label] is no longer usable. */
class FolderAccessExpiredException(val label: String) : RuntimeException("Folder access expired")
