/*
 * Enumerates the kinds that classify each HomeRow.
 */
package com.telvovel.ezftp.core

enum class HomeKind { IMPORTS, BOOKMARK, CHOOSE_FOLDER, IMPORT_HTML, IMPORT_ZIP }
