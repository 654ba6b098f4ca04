package com.telvovel.ezftp

import com.telvovel.ezftp.core.EzFtpController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same shape as EditProfileRef, and the String descriptor must match the parameter of
 * deleteProfile.
 */
internal class DeleteProfileRef(
    controller: EzFtpController,
) : FunctionReferenceImpl(1, controller, EzFtpController::class.java, "deleteProfile", "deleteProfile(Ljava/lang/String;)V", 0),
    Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(name: kotlin.String) {
        (this.receiver as EzFtpController).deleteProfile(name)
    }
}
