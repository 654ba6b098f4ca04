package com.telvovel.ezftp.ui

// What a file-pane row is drawn as.
internal enum class RowGlyph { UP, FOLDER, FILE }
