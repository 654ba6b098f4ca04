package com.telvovel.ezftp.core

/** A single planned archive member with its size. */
data class ZipPlanEntry(
    val name: String,
    val size: Long,
)
