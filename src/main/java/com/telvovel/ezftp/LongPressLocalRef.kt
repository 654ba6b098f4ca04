package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import com.telvovel.ezftp.core.ListedFile

/**
 * Same shape as ActivateLocalRef and differs only in the target name, so keep the two in step.
 */
internal class LongPressLocalRef(
    private val receiver: EzFtpController,
) : Function1<ListedFile, Unit> {
    override fun invoke(file: ListedFile) {
        receiver.longPressLocal(file)
    }
}
