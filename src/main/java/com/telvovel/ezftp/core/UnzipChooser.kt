package com.telvovel.ezftp.core

/**
 * What the in-app folder chooser for unzipping needs to render itself: the
 * zip being extracted, the folder being browsed, the folders it contains,
 * the shortcuts, and whether to extract into a new folder.
 */
data class UnzipChooser(
    val zipName: String,
    val browseId: String,
    val browseLabel: String,
    val folders: List<ListedFile>,
    val shortcuts: List<StartPlace>,
    val intoNewFolder: Boolean,
)
