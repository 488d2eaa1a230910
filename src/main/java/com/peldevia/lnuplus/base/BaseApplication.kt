package com.peldevia.lnuplus.base

import android.app.Application
import app.parse.a_2

/**
 * Registers the app key once per process before any activity starts.
 */
class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        a_2.a("YOUR_APP_KEY")
    }
}
