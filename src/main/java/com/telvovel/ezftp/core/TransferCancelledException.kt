/*
 * Unchecked exception for a cancelled transfer that keeps the affected file's name.
 */
package com.telvovel.ezftp.core

class TransferCancelledException(val fileName: String) : RuntimeException("Transfer cancelled")
