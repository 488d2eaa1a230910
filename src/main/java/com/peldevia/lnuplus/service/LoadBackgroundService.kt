package com.peldevia.lnuplus.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.callback.DoneCallback
import app.network.BackgroundImageLoader

/**
 * Bound service that downloads the daily picture; BackgroundImageLoader stops it when done.
 */
class LoadBackgroundService : Service() {

    inner class BackgroundBinder : Binder() {
        val service: LoadBackgroundService
            get() = this@LoadBackgroundService
    }

    override fun onBind(intent: Intent): IBinder {
        return BackgroundBinder()
    }

    /**
     * Each call starts its own load.
     */
    fun startBackgroundLoad(callBack: DoneCallback) {
        BackgroundImageLoader(this, callBack)
    }
}
