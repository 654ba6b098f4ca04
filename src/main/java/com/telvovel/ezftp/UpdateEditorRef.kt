package com.telvovel.ezftp

import com.telvovel.ezftp.core.EditorState
import com.telvovel.ezftp.core.EzFtpController

/**
 * The argument is itself a function from EditorState to EditorState, passed to updateEditor
 * unchanged.
 */
internal class UpdateEditorRef(
    private val receiver: EzFtpController,
) : Function1<Function1<EditorState, EditorState>, Unit> {
    override fun invoke(
        update: Function1<EditorState, EditorState>,
    ) {
        receiver.updateEditor(update)
    }
}
