/*
 * Choices offered for an existing file during unzip: replace, skip, replace all, or stop.
 */
package com.telvovel.ezftp.core

enum class UnzipChoice {
    OVERWRITE,
    SKIP,
    OVERWRITE_ALL,
    CANCEL,
}
