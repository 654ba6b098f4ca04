package com.telvovel.ezftp.core

/** The chosen folder is one that Android does not let apps access. */
class FolderBlockedException :
    RuntimeException("Android blocks apps from this folder")
