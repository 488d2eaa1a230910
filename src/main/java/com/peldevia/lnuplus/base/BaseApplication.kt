/*
 * Initialises the adapter library once when the application process starts.
 */
package com.peldevia.lnuplus.base

import android.app.Application
import com.zhuangfei.adapterlib.AdapterLibManager

class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AdapterLibManager.init("YOUR_APP_KEY")
    }
}
