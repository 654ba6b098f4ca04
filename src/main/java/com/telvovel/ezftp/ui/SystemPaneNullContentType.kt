package com.telvovel.ezftp.ui

/** Default content type for the system pane's rows: always null. */
internal object SystemPaneNullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every row reports the same type.
     */
    override fun invoke(value: Any?): Any? = null
}
