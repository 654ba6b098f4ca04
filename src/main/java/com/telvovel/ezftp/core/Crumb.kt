package com.telvovel.ezftp.core

/** One step on the breadcrumb trail above a folder listing. */
data class Crumb(val label: String, val path: String)
