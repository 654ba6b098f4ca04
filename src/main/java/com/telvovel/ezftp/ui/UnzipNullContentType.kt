package com.telvovel.ezftp.ui

/** Default content type for [UnzipItem] rows: always null. */
internal object UnzipNullContentType : (Any?) -> Any? {
    /**
     * Ignores the row it receives and returns null for every row.
     */
    override fun invoke(value: Any?): Any? = null
}
