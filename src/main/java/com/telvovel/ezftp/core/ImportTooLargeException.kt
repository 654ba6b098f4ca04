/*
 * Runtime error with a fixed message that an import is too large.
 */
package com.telvovel.ezftp.core

class ImportTooLargeException : RuntimeException("Import is too large")
