package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Holds the controller as receiver, and invoke casts it back before calling unzipUseNamedFolder.
 */
internal class UnzipUseNamedFolderRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(0, controller, EzFtpController::class.java, "unzipUseNamedFolder", "unzipUseNamedFolder()V", 0),
    Function0<kotlin.Unit> {
    override fun invoke() {
        (this.receiver as EzFtpController).unzipUseNamedFolder()
    }
}
