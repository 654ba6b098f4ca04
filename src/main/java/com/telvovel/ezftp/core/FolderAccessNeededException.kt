package com.telvovel.ezftp.core

/** The local folder [label] has no access grant yet; the user is asked to grant access. */
class FolderAccessNeededException(val label: String) :
    RuntimeException("No access to $label. Tap Grant access")
