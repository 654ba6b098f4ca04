/*
 * Unchecked exception that wraps the cause of a rejected TLS certificate.
 */
package com.telvovel.ezftp.core

class TlsTrustException(cause: Throwable) :
    RuntimeException("TLS certificate was rejected", cause)
