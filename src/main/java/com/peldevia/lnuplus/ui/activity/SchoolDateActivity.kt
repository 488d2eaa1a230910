/*
 * Binding in onCreate creates the service. Once connected, the binder starts a load that fills
 * schoolDateList and then reports back. The callback moves to the main thread to fill the list
 * view, or to show the error message. Unbinding in onDestroy ends the connection.
 */
package com.peldevia.lnuplus.ui.activity

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.ArrayAdapter
import android.widget.ListView
import app.callback.LoginResultCallback
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.base.BaseActivity
import com.peldevia.lnuplus.service.LoadSchoolDateService
import es.dmoral.toasty.Toasty

/**
 * 校历: the school dates LoadSchoolDateService loads, one line a record with its fields.
 */
class SchoolDateActivity : BaseActivity() {

    /**
     * The loader fills this list, and it is only read after onSuccess. A record with the fields
     * "a" and "b" shows as "a  b".
     */
    private val schoolDateList = ArrayList<ArrayList<String?>?>()

    private val connection = object : ServiceConnection {
        // A new load starts on every connection, so if the service connects again, its records are
        // added to the same list.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            (service as LoadSchoolDateService.SchoolDateBinder).startSchoolDateLoad(object : LoginResultCallback {
                // Both are called on the network thread.
                override fun onSuccess() {
                    runOnUiThread {
                        findViewById<ListView>(R.id.school_date_list).adapter = ArrayAdapter(
                            this@SchoolDateActivity, android.R.layout.simple_list_item_1,
                            schoolDateList.map { it!!.joinToString("  ") })
                    }
                }

                override fun onFailure(message: String) {
                    runOnUiThread { Toasty.error(this@SchoolDateActivity, message).show() }
                }
            }, schoolDateList)
        }

        // Nothing is cleared here, so the list and the screen stay as they were.
        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_school_date)
        title = "校历"
        bindService(Intent(this, LoadSchoolDateService::class.java), connection, BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        // This matches the bindService call in onCreate.
        unbindService(connection)
        super.onDestroy()
    }
}
