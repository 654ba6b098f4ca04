package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

/**
 * The argument is itself a function from EditorState to EditorState, passed to updateEditor
 * unchanged.
 */
internal class UpdateEditorRef(
    private val receiver: EzFtpController,
) : Function1<Function1<com.telvovel.ezftp.core.EditorState, com.telvovel.ezftp.core.EditorState>, kotlin.Unit> {
    override fun invoke(
        update: Function1<com.telvovel.ezftp.core.EditorState, com.telvovel.ezftp.core.EditorState>,
    ) {
        (this.receiver as EzFtpController).updateEditor(update)
    }
}
