/*
 * Each of the four buttons first shows a loading dialog on the main thread, then starts a new
 * thread that runs one CalendarSync call and passes that dialog to it. The two export buttons also
 * pass the reminder minutes, read when the button is tapped. The two delete buttons differ only in
 * the description text they pass, one for lessons and one for countdowns. The calendar permission
 * is asked for when the screen opens, and the buttons do not wait for the answer.
 */
package com.peldevia.lnuplus.ui.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.crypto.CalendarSync
import app.crypto.StatusBarUtils
import app.lesson.dialog.CustomViewDialog
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.base.BaseActivity
import com.peldevia.lnuplus.model.room.TimetableRepository
import com.peldevia.lnuplus.view.ArcView

/**
 * 导出到日历: exports the lessons or the countdowns to the system calendar with a reminder, and
 * deletes what was exported. CalendarSync works on its own thread and posts its toasts to the main thread.
 */
class CalenderActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calender)
        title = "导出到日历"
        StatusBarUtils.setStatusBarColor(this, color)
        findViewById<ArcView>(R.id.arcView_calender).setColors(color, color)
        // Only write access is checked, but read and write are asked for together under request
        // code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), 1)
        }
        findViewById<View>(R.id.button_to_calender).setOnClickListener {
            val loading = showLoading("正在导出")
            // The field is read here on the main thread, before the worker starts, so the
            // background thread never touches the view. Any text that is not a whole number gives
            // 0, while "15" gives 15.
            val beforeTime = beforeTime()
            Thread { CalendarSync.exportLessons(this, beforeTime, loading) }.start()
        }
        findViewById<View>(R.id.button_countdown_to_calender).setOnClickListener {
            val loading = showLoading("正在导出")
            val beforeTime = beforeTime()
            // The countdowns are fetched before the thread starts, and the finished list is handed
            // to the worker.
            val countDowns = TimetableRepository(application).getAllCountDowns()
            Thread { CalendarSync.exportCountDowns(this, beforeTime, loading, countDowns) }.start()
        }
        findViewById<View>(R.id.button_delete).setOnClickListener {
            val loading = showLoading("正在删除")
            // The description text decides which events are removed; the countdown button below
            // passes a different one.
            Thread { CalendarSync.deleteEventsByDescription(this, loading, "辽大+课表") }.start()
        }
        findViewById<View>(R.id.button_countdown_delete).setOnClickListener {
            val loading = showLoading("正在删除")
            Thread { CalendarSync.deleteEventsByDescription(this, loading, "辽大+倒计时") }.start()
        }
    }

    // Minutes before the event for its reminder; empty means 0, no reminder.
    private fun beforeTime() = findViewById<EditText>(R.id.edit_calender_time).text.toString().toIntOrNull() ?: 0

    /**
     * The dialog is inflated without a parent, shown under the tag "loading" and returned so the
     * worker can be given it. Each tap adds a new dialog under that same tag.
     */
    private fun showLoading(title: String): CustomViewDialog {
        val loading = CustomViewDialog.newInstance(
            LayoutInflater.from(this).inflate(R.layout.dialog_loading, null, false), title, false, null, null)
        loading.show(supportFragmentManager, "loading")
        return loading
    }
}
