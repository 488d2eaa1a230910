package com.peldevia.lnuplus.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.callback.LoginResultCallback
import app.network.SchoolDateLoader

/**
 * Bound service that loads the school calendar list through SchoolDateLoader on request.
 */
class LoadSchoolDateService : Service() {

    inner class SchoolDateBinder : Binder() {
        /**
         * Appends one record (a list of fields) per school date to schoolDateList, then reports
         * through callBack from the network thread. Each call starts a new load.
         */
        fun startSchoolDateLoad(callBack: LoginResultCallback, schoolDateList: ArrayList<ArrayList<String?>?>) {
            SchoolDateLoader(this@LoadSchoolDateService, callBack, schoolDateList)
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return SchoolDateBinder()
    }
}
