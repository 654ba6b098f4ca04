package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The argument is itself a function from EditorState to EditorState, and its generic types are
 * erased, so the descriptor names only Function1.
 */
internal class UpdateEditorRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(1, controller, EzFtpController::class.java, "updateEditor", "updateEditor(Lkotlin/jvm/functions/Function1;)V", 0),
    Function1<Function1<com.telvovel.ezftp.core.EditorState, com.telvovel.ezftp.core.EditorState>, kotlin.Unit> {
    override fun invoke(
        update: kotlin.jvm.functions.Function1<com.telvovel.ezftp.core.EditorState, com.telvovel.ezftp.core.EditorState>,
    ) {
        (this.receiver as EzFtpController).updateEditor(update)
    }
}
