/*
 * Display-ready labels, button states and hints for both directions, as filled by
 * TransferPolicy.summarize.
 */
package com.telvovel.ezftp.core

data class TransferSummary(
    val phoneFile: String,
    val phoneFolder: String,
    val serverFile: String,
    val serverFolder: String,
    val canUpload: Boolean,
    val canDownload: Boolean,
    val uploadHint: String,
    val downloadHint: String,
)
