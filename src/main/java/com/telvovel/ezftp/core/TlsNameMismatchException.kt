/*
 * Unchecked exception that wraps the underlying cause of a TLS hostname mismatch.
 */
package com.telvovel.ezftp.core

class TlsNameMismatchException(cause: Throwable) :
    RuntimeException("TLS hostname mismatch", cause)
