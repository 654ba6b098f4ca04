package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

/**
 * Forwards the UnzipChoice unchanged to answerUnzip.
 */
internal class AnswerUnzipRef(
    private val receiver: EzFtpController,
) : Function1<com.telvovel.ezftp.core.UnzipChoice, kotlin.Unit> {
    override fun invoke(choice: com.telvovel.ezftp.core.UnzipChoice) {
        (this.receiver as EzFtpController).answerUnzip(choice)
    }
}
