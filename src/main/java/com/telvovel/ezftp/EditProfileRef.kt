package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The profile name is passed through unchanged, and this class does no lookup or validation.
 */
internal class EditProfileRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(1, controller, EzFtpController::class.java, "editProfile", "editProfile(Ljava/lang/String;)V", 0),
    Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(name: kotlin.String) {
        (this.receiver as EzFtpController).editProfile(name)
    }
}
