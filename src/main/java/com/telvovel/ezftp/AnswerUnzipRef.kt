/*
 * Binds one EzFtpController into a Function1 value, so callers that hold only a function can
 * deliver an UnzipChoice.
 */
package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import com.telvovel.ezftp.core.UnzipChoice

/**
 * Forwards the UnzipChoice unchanged to answerUnzip.
 */
internal class AnswerUnzipRef(
    private val receiver: EzFtpController,
) : Function1<UnzipChoice, Unit> {
    override fun invoke(choice: UnzipChoice) {
        receiver.answerUnzip(choice)
    }
}
