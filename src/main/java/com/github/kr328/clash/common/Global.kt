package com.github.kr328.clash.common

import android.app.Application

/**
 * The application object; the service side and the profile store reach their context through it.
 */
class Global : Application() {
    override fun onCreate() {
        super.onCreate()
        application = this
    }

    companion object {
        lateinit var application: Application
    }
}
