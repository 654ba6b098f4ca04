package com.telvovel.ezftp

import android.net.Uri
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Coroutine block used by readShared to turn the shared uri into a local file via spillZip.
internal fun MainActivity.readSharedFile(uri: Uri): suspend CoroutineScope.() -> File? = { spillZip(uri) }
