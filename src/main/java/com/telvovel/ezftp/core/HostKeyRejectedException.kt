/*
 * Runtime error whose message says the host key was not trusted.
 */
package com.telvovel.ezftp.core

class HostKeyRejectedException : RuntimeException("Host key was not trusted")
