/*
 * Creates the AppContainer once in onCreate and exposes it read-only.
 */
package com.telvovel.ezftp

import android.app.Application

class EzFtpApp : Application() {
    /**
     * Reading this before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
