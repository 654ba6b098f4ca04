package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards the UnzipChoice unchanged, and the descriptor must follow the parameter type of
 * answerUnzip if UnzipChoice moves.
 */
internal class AnswerUnzipRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(1, controller, EzFtpController::class.java, "answerUnzip", "answerUnzip(Lcom/telvovel/ezftp/core/UnzipChoice;)V", 0),
    Function1<com.telvovel.ezftp.core.UnzipChoice, kotlin.Unit> {
    override fun invoke(choice: com.telvovel.ezftp.core.UnzipChoice) {
        (this.receiver as EzFtpController).answerUnzip(choice)
    }
}
