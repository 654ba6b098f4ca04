package com.telvovel.ezftp.ui

import com.telvovel.ezftp.core.ListedFile
import com.telvovel.ezftp.core.RemoteEntry

/** A remote entry as a pane row; its id is the remote path. */
internal fun RemoteEntry.toListed(): ListedFile = ListedFile(path, name, directory, size, modifiedMillis)
