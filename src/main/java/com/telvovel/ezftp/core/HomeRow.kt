/*
 * Pairs a row id and label with its HomeKind.
 */
package com.telvovel.ezftp.core

data class HomeRow(val id: String, val label: String, val kind: HomeKind)
