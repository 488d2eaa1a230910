/*
 * Lets the user view and edit each lesson's start and end time, kept as strings in
 * InitData.lessonStyle.lessonTime. initViews builds one row per lesson and fills it from the
 * stored entry. Tapping a row opens a start-time dialog. With the auto-set box checked, the end
 * time comes from the lesson length; otherwise a second dialog asks for it. Each confirmed pick
 * rewrites both the row text and the list entry. Leaving through the toolbar or the back key joins
 * the list with '|' into the "lesson_time" preference, and onPause applies it.
 */
package com.peldevia.lnuplus.ui.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.widget.AppCompatEditText

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.base.BaseActivity
import app.lesson.dialog.CustomViewDialog
import com.peldevia.lnuplus.model.InitData
import app.crypto.CourseWeek
import app.crypto.StatusBarUtils

import es.dmoral.toasty.Toasty


class LessonTimeActivity : BaseActivity() {
    /**
     * One editor serves the whole activity; the putString calls from both exit paths stay pending
     * until onPause calls apply.
     */
    private lateinit var spEdit: SharedPreferences.Editor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lesson_time)
        // Must run before initViews, because the exit handlers installed there use spEdit.
        spEdit = getSharedPreferences("com.peldevia.lnuplus_preferences", MODE_PRIVATE).edit()
        initViews()
    }

    /**
     * Rows are appended in lesson order, so row i always edits list index i - 1.
     */
    fun initViews() {

        StatusBarUtils.setStatusBarColor(this, color)

        title = "设置上下课时间"
        // The lesson length in minutes is kept in a captured var so the length dialog and every row's
        // auto-set callback read the same current value; it starts at 50.
        var timeLength = 50
        // The button only toggles the checkbox; its state is read when a start time is confirmed,
        // so a change affects later picks only.
        findViewById<MaterialButton>(R.id.button_auto_set).setOnClickListener {
            findViewById<CheckBox>(R.id.checkBox_auto_set).isChecked =
                !findViewById<CheckBox>(R.id.checkBox_auto_set).isChecked
        }
        findViewById<MaterialButton>(R.id.button_time_length).setOnClickListener {
            val customView =
                LayoutInflater.from(this@LessonTimeActivity)
                    .inflate(R.layout.dialog_preference, null, false)
            customView.findViewById<TextInputLayout>(R.id.til_count_down_time).hint =
                "请输入每节课时长"
            // A fresh view is inflated on each click, so every dialog reads its own text field.
            CustomViewDialog.newInstance(
                customView,
                "请输入每节课的时长",
                false,
                DialogInterface.OnClickListener { _, _ ->
                    try {
                        val input =
                            customView.findViewById<AppCompatEditText>(
                                R.id.edit_calender_time
                            )
                        // An empty or non-numeric entry makes toInt throw; the catch shows an
                        // error toast and leaves timeLength and the button label as they were.
                        timeLength = input.text.toString().toInt()
                        val btn = findViewById<Button>(R.id.button_time_length)
                        btn.text = "每节课时长:${timeLength}分钟"
                    } catch (Ex: Exception) {
                        Toasty.error(this@LessonTimeActivity, "输入有问题呀~").show()
                    }
                },
                null
            ).show(supportFragmentManager, "")
        }
        // If lessonCount is below 1 the range is empty and no rows are built.
        val lessonCount = InitData.lessonStyle.count
        for (i in 1..lessonCount) {
            val timePickerStart = TimePicker(
                this@LessonTimeActivity
            )
            val timePickerEnd = TimePicker(
                this@LessonTimeActivity
            )
            // These vars are shared by the time-changed listeners and the dialog callbacks,
            // so the values picked in a dialog reach the text written back for this lesson.
            var hour1 = CourseWeek.hourOfDay
            var minute1 = CourseWeek.minute
            var hour2 = CourseWeek.hourOfDay
            var minute2 = CourseWeek.minute
            try {
                // An entry holds the start and end as hour:minute separated by a newline, e.g.
                // "08:00\n08:45" gives 8, 0, 8, 45. Parsing stops at the first failure: vars
                // assigned before it keep the parsed values, and the rest keep the CourseWeek
                // defaults.
                val s = InitData.lessonStyle.lessonTime[i - 1].split("\n")
                hour1 = s[0].split(":")[0].toInt()
                minute1 = s[0].split(":")[1].toInt()
                hour2 = s[1].split(":")[0].toInt()
                minute2 = s[1].split(":")[1].toInt()
                // TimePicker.hour and minute setters exist only from API 23, so older devices keep
                // the pickers' default time while the vars still hold the parsed ones.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    timePickerStart.hour = hour1
                    timePickerStart.minute = minute1
                    timePickerEnd.hour = hour2
                    timePickerEnd.minute = minute2
                }
            } catch (e: Exception) {
                // Missing entry: reserve an empty slot for this lesson; a blank one keeps its place
                if (InitData.lessonStyle.lessonTime.size < i)
                    InitData.lessonStyle.lessonTime.add(" \n ")
            } finally {
                // Runs whether parsing succeeded or failed, so every lesson gets a row.
                val view = LayoutInflater.from(this@LessonTimeActivity)
                    .inflate(
                        R.layout.fragment_lesson_time,
                        findViewById<LinearLayout>(R.id.lesson_time_view),
                        false
                    )
                view.findViewById<TextView>(R.id.lesson_time_jie).text = "第${i}节"
                // A placeholder " \n " shows as spaces around the dash. An entry without a newline
                // makes index 1 throw, and the row shows " - ".
                view.findViewById<TextView>(R.id.lesson_time_time).text = try {
                    (InitData.lessonStyle.lessonTime[i - 1].split("\n")[0]) + " - " + (InitData.lessonStyle.lessonTime[i - 1].split(
                        "\n"
                    )[1])
                } catch (e: Exception) {
                    " - "
                }
                val clickable = view.findViewById<View>(R.id.linearLayout)
                clickable.setOnClickListener(
                    View.OnClickListener {
                        // The listeners are attached on every click, each replacing the last, so
                        // only the current vars for this row receive the picked time.
                        timePickerStart.setOnTimeChangedListener { _, hourOfDay, minute ->
                            hour1 = hourOfDay
                            minute1 = minute
                        }
                        timePickerEnd.setOnTimeChangedListener { _, hourOfDay, minute ->
                            hour2 = hourOfDay
                            minute2 = minute
                        }
                        // The two pickers are created once per row and reused, so reopening the
                        // dialog starts from the last time picked for that row.
                        val fragmentCancelable = CustomViewDialog.newInstance(
                            timePickerStart,
                            "请选择上课时间",
                            true,
                            DialogInterface.OnClickListener { _, _ ->
                                val startHour =
                                    if (hour1 < 10) "0${hour1}" else hour1.toString()
                                // Values below 10 get a leading zero, e.g. hour 9 becomes "09", so
                                // the text always has two digits per part.
                                val startMinute =
                                    if (minute1 < 10) "0${minute1}" else minute1.toString()
                                if (findViewById<CheckBox>(R.id.checkBox_auto_set).isChecked) {
                                    // The length is split into whole hours and leftover minutes.
                                    // For example, a start of 9:30 with length 50 gives 9 and 80,
                                    // and the carry below turns that into 10:20. With length 130,
                                    // it gives 11 and 40.
                                    var timeHour =
                                        hour1 + timeLength / 60
                                    var timeMinute = minute1 + timeLength % 60
                                    if (timeMinute >= 60) {
                                        timeHour++
                                        timeMinute -= 60
                                    }
                                    // A single day is subtracted, e.g. 23:40 plus 50 minutes
                                    // becomes 24:30 and then 00:30.
                                    if (timeHour >= 24) timeHour -= 24
                                    val endHour =
                                        if (timeHour < 10) "0$timeHour" else timeHour.toString()
                                    val endMinute =
                                        if (timeMinute < 10) "0$timeMinute" else timeMinute.toString()
                                    view.findViewById<TextView>(R.id.lesson_time_time).text =
                                        "$startHour:$startMinute - $endHour:$endMinute"
                                    // The entry at i - 1 always exists here, because a missing
                                    // entry gets a blank placeholder above, keeping the list at
                                    // least as long as the lesson count.
                                    InitData.lessonStyle.lessonTime
                                        .set(
                                            i - 1,
                                            "$startHour:$startMinute\n$endHour:$endMinute"
                                        )
                                } else {
                                    // The padded start strings are captured by this nested
                                    // callback. Nothing is written for the row until this second
                                    // dialog is confirmed, and then the start and end are written
                                    // together.
                                    val fragment = CustomViewDialog.newInstance(
                                        timePickerEnd,
                                        "请选择下课时间",
                                        true,
                                        DialogInterface.OnClickListener { _, _ ->
                                            val endHour =
                                                if (hour2 < 10) "0${hour2}" else hour2.toString()
                                            val endMinute =
                                                if (minute2 < 10) "0${minute2}" else minute2.toString()
                                            view.findViewById<TextView>(R.id.lesson_time_time).text =
                                                "$startHour:$startMinute - $endHour:$endMinute"
                                            InitData.lessonStyle.lessonTime
                                                .set(
                                                    i - 1,
                                                    "$startHour:$startMinute\n$endHour:$endMinute"
                                                )
                                        }, null
                                    )
                                    fragment.show(supportFragmentManager, "")
                                }
                            }, null
                        )
                        fragmentCancelable.show(supportFragmentManager, "")
                    })

                // Each row is attached to the container right after it is built, so the rows
                // appear in lesson order.
                findViewById<LinearLayout>(R.id.lesson_time_view).addView(view)
            }
        }
        // If getToolbar returns null, no navigation handler is set here, and only the back key
        // stores the times.
        getToolbar()?.setNavigationOnClickListener {
            // Blank placeholder entries are kept, so every later lesson keeps its position.
            var lessonTimes = ""
            for (s in InitData.lessonStyle.lessonTime)
                lessonTimes += s + '|'
            // Entries are joined with '|' and the trailing one is cut off. For example,
            // "08:00\n08:45" and "09:00\n09:45" become "08:00\n08:45|09:00\n09:45". An empty list
            // stores an empty string.
            spEdit.putString("lesson_time", if (lessonTimes.isEmpty()) lessonTimes else lessonTimes.substring(0, lessonTimes.length - 1))
            setResult(Activity.RESULT_OK)
            // The string is only queued on spEdit here; it is written when onPause runs as the
            // activity finishes.
            supportFinishAfterTransition()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the key-down of the back key is consumed here; key-up events and other keys go to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                var lessonTimes = ""
                for (s in InitData.lessonStyle.lessonTime)
                    lessonTimes += s + '|'
                // Stored in the same form as from the toolbar, without the trailing '|'.
                spEdit.putString("lesson_time", if (lessonTimes.isEmpty()) lessonTimes else lessonTimes.substring(0, lessonTimes.length - 1))
                setResult(Activity.RESULT_OK)
                // Returning true stops the default back handling, so finish here is the only way
                // the activity closes on back.
                finish()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // Writes every pending putString. onPause also runs on pauses that are not exits, and then
        // it writes nothing new unless an exit path has already put the string.
        spEdit.apply()
    }


}
