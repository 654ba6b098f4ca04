package com.telvovel.ezftp.core

/** Which overwrite confirmation a pending request is waiting to ask. */
enum class OverwriteKind { UPLOAD, DOWNLOAD, IMPORT_HTML }
