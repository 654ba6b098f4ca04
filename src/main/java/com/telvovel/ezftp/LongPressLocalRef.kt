package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController

/**
 * Same shape as ActivateLocalRef and differs only in the target name, so keep the two in step.
 */
internal class LongPressLocalRef(
    private val receiver: EzFtpController,
) : Function1<com.telvovel.ezftp.core.ListedFile, kotlin.Unit> {
    override fun invoke(file: com.telvovel.ezftp.core.ListedFile) {
        (this.receiver as EzFtpController).longPressLocal(file)
    }
}
