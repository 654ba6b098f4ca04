package com.telvovel.ezftp.core

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Per-profile credential vault.
 */
interface PasswordStore {
    /** Returns the stored password for [profileId], or null if none. */
    fun load(profileId: String): CharArray?

    /** Stores [password] for [profileId], overwriting any existing value. */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun save(profileId: String, password: CharArray)

    /**
     * Removes whatever's stored for [profileId]. No-op if nothing was stored.
     */
    fun delete(profileId: String)
}
