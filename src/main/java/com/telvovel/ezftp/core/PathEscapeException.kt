/*
 * Unchecked error carrying the relative path that escaped its folder.
 */
package com.telvovel.ezftp.core

class PathEscapeException(val relative: String) : RuntimeException("Path escapes the folder")
