package com.telvovel.ezftp.core

/**
 * Thrown when a file name would be unsafe to use. Carries the rejected name
 * so the error message can say exactly what was refused.
 */
class UnsafeFileNameException(val fileName: String) : RuntimeException("Unsafe file name")
