package com.telvovel.ezftp.core

/** Raised when plain FTP is attempted before the warning is acknowledged. */
class InsecureFtpBlockedException : RuntimeException(
    "Plain FTP stays off until you confirm the warning that this connection is not encrypted.",
)
