/*
 * Robolectric tests that drive the timetable settings screen and its child screens (lesson times,
 * colour pools, a pool's detail) through clicks, key presses and dialog buttons. Each test then
 * reads back the stored preferences, the database rows and the grids drawn in the settings preview
 * and on the main timetable. Each child screen is built from the intent its parent recorded. Its
 * result goes back by hand: receiveResult, then idling the main looper so the parent redraws
 * before anything is asserted. setUp gives every test a fresh database holding one lesson, clears
 * the cached lesson list and marks the app as already started.
 */
package com.peldevia.lnuplus.ui.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.ui.fragment.TimetableScreen
import app.view.ids.ViewIds
import app.viewmodel.LessonStyleViewModel
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.base.BaseActivity
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.room.ColorBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Issue 8: the timetable settings, lesson times and colour pools, reached from the timetable tab. */
@RunWith(RobolectricTestRunner::class)
class TimetableSettingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The package name plus _preferences is the file that PreferenceManager's default preferences
     * use, so the settings screen's preference rows write here.
     */
    private val prefs = app.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
    private lateinit var main: MainActivity
    /**
     * Kept from openSettings so closeSettings can answer the same request that started the
     * settings screen.
     */
    private lateinit var settingIntent: Intent

    @Before
    fun setUp() {
        TestData.freshDatabase().timetableDao().insertLessons(TestData.lesson("1", "高等数学", 1, 1, 2))
        // InitData is static, so a lesson list loaded by an earlier test would survive into this
        // one; nulling it means the grids show what the fresh database holds.
        InitData.lessonList = null
        // commit rather than apply, so the value is on disk before any activity in the test reads
        // it.
        prefs.edit().putBoolean("first_start", false).commit()
    }

    /** Taps the timetable tab's settings icon and starts the screen it asks for. */
    private fun openSettings(): TimetableSettingActivity {
        main.findViewById<View>(ViewIds.imageView_setting).performClick()
        // The shadow records the intent that the settings icon started; building from it gives the
        // settings screen the same extras the app would pass.
        settingIntent = shadowOf(main).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(TimetableSettingActivity::class.java, settingIntent).setup().get()
    }

    /** Leaves the settings by the toolbar arrow; the timetable tab gets their result. */
    private fun closeSettings(setting: TimetableSettingActivity) {
        up(setting)
        // The result code is whatever the settings screen set before finishing. Handing it back is
        // what makes the timetable tab redraw with the new settings.
        shadowOf(main).receiveResult(settingIntent, shadowOf(setting).resultCode, null)
        // Without idling, the redraw posted by the result would not have run when the assertions
        // look at the grid.
        ShadowLooper.idleMainLooper()
    }

    private fun up(activity: BaseActivity) {
        val toolbar = activity.getToolbar()
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
    }

    private fun layOut(list: RecyclerView): RecyclerView {
        // A 1000 by 40000 pixel exact size makes the list bind a view holder for every preference
        // row; without a layout pass, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 40000)
        return list
    }

    /** The row of the preference [key] on the settings screen. */
    private fun item(setting: TimetableSettingActivity, key: String): View {
        val fragment = setting.supportFragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragmentCompat
        val list = layOut(fragment.listView)
        // The preference list's adapter implements PreferencePositionCallback, which turns a key
        // into an adapter position.
        val position = (list.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(key)
        // The !! fails the test outright if no row for the key was laid out.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Moves a seek bar by key presses and returns the value stored. */
    private fun seek(setting: TimetableSettingActivity, key: String, steps: Int): Int {
        val bar = item(setting, key).findViewById<SeekBar>(androidx.preference.R.id.seekbar)
        // Negative steps press left and positive ones press right; for example, -2 gives two
        // DPAD_LEFT presses.
        val code = if (steps < 0) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
        // Each key press moves the bar by its key increment, and the preference stores the new
        // value as it changes.
        repeat(Math.abs(steps)) { bar.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code)) }
        // -1 only comes back if the key was never written, which would mean the bar did not move.
        return prefs.getInt(key, -1)
    }

    private fun alert(activity: BaseActivity): AlertDialog {
        // Showing a DialogFragment is a posted transaction, so the looper must run before the
        // fragment and its dialog exist.
        ShadowLooper.idleMainLooper()
        // The last DialogFragment is the one most recently added, which is the dialog just opened.
        return activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().dialog as AlertDialog
    }

    /** Taps a dialog button; its click runs through the main looper. */
    private fun tap(button: Button) {
        button.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Walks the tree depth first, putting a view before its descendants, and collects every view
     * that is an instance of the type.
     */
    private fun <T : View> find(view: View, type: Class<T>): List<T> =
        (if (type.isInstance(view)) listOf(type.cast(view)!!) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { find(view.getChildAt(it), type) } else emptyList())

    /**
     * Picks the first Button whose text begins with the lesson name; the cell's text can go on
     * past the name.
     */
    private fun cell(grid: View, lesson: String) = find(grid, Button::class.java).first { it.text.startsWith(lesson) }

    /** Sections in the side column, whether the weekend shows, and a cell's text size and spacing. */
    private fun look(grid: View, lesson: String): List<Any> = listOf(
        grid.findViewById<LinearLayout>(ViewIds.time_layout).childCount,
        grid.findViewById<LinearLayout>(ViewIds.date_Sat_layout).childCount > 0,
        cell(grid, lesson).textSize,
        (cell(grid, lesson).layoutParams as ViewGroup.MarginLayoutParams).leftMargin)

    private fun sideColumn(grid: View): List<String> {
        val column = grid.findViewById<LinearLayout>(ViewIds.time_layout)
        // Each side-column entry is a Button; its text is the section number followed by the
        // lesson's times, one per line.
        return (0 until column.childCount).map { (column.getChildAt(it) as Button).text.toString() }
    }

    @Test
    fun changedSettingsShowInThePreviewAndTheTimetableAndSurviveARestart() {
        main = TimetableScreen.open()
        val setting = openSettings()
        // The returned values are what the screen stored, so the test does not need to know the
        // defaults or the step size.
        val weeks = seek(setting, "weeks_count", -2)
        val sections = seek(setting, "every_day_count", -2)
        val textSize = seek(setting, "text_size", 2)
        val spacing = seek(setting, "width_distance", 1)
        // The click flips the weekend switch; the false in the expected list means Saturday's
        // column is then empty.
        item(setting, "show_weekend").performClick()
        item(setting, "begin_date").performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePickerDialog months are zero-based, so month 1 is February; the row then reads
            // 2月20日, and lessonStyle keeps the zero-based 1.
            updateDate(2026, 1, 20)
            tap(getButton(DialogInterface.BUTTON_POSITIVE))
        }
        // text_size is stored in sp, while TextView.textSize reports pixels, so the stored value
        // is converted with the test's display metrics.
        val sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat(), app.resources.displayMetrics)
        // Same order as look: sections in the side column, weekend shown, cell text size in
        // pixels, cell left margin.
        val expected = listOf(sections, false, sp, spacing)
        assertEquals(expected, look(setting.findViewById(ViewIds.setting_timetable_view), "测试课程1"))
        assertEquals(1, setting.findViewById<ViewGroup>(ViewIds.setting_timetable_view).childCount) // one grid, however often redrawn
        assertTrue(TestData.texts(item(setting, "begin_date")).contains("2月20日"))

        closeSettings(setting)
        // The first pass checks the running MainActivity after it got the result. The second
        // starts a new one, to show that the settings were stored and not just held in memory.
        for (restart in listOf(false, true)) {
            if (restart) main = TimetableScreen.open()
            val pager = main.findViewById<ViewPager>(ViewIds.viewpager_timetable)
            // The pager has one page per week, so its count equals the stored weeks_count.
            assertEquals(weeks, pager.adapter!!.count)
            assertEquals(expected, look(pager, "高等数学"))
        }
        // The stored start keeps the zero-based month 1 and day 20 chosen in the dialog.
        assertEquals(listOf(1, 20), listOf(InitData.lessonStyle.startMonth, InitData.lessonStyle.startDay))
    }

    /** Sets a row's start time with the automatic end time on. */
    private fun pickTime(times: LessonTimeActivity, row: Int, hour: Int) {
        times.findViewById<CheckBox>(R.id.checkBox_auto_set).isChecked = true
        // Rows are numbered from 1 here but child views from 0, hence row - 1.
        times.findViewById<LinearLayout>(R.id.lesson_time_view).getChildAt(row - 1).performClick()
        val dialog = alert(times)
        find(dialog.window!!.decorView, TimePicker::class.java).single().apply {
            // Setting a different hour first makes the next line a real change, even when the
            // picker already shows hour; for example, 14 goes to 15 and then back to 14, and 23
            // goes to 0 and then back.
            this.hour = (hour + 1) % 24
            this.hour = hour
            minute = 0
        }
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
    }

    @Test
    fun lessonTimesSetOnTheirScreenShowInTheSideColumns() {
        main = TimetableScreen.open()
        val setting = openSettings()
        item(setting, "lesson_time").performClick()
        // The lesson-time row starts LessonTimeActivity for a result; the controller is kept so
        // the test can pause it.
        val timesIntent = shadowOf(setting).nextStartedActivityForResult.intent
        val controller = Robolectric.buildActivity(LessonTimeActivity::class.java, timesIntent).setup()
        val times = controller.get()
        pickTime(times, 3, 14)
        assertTrue(TestData.texts(times.findViewById(R.id.lesson_time_view)).contains("14:00 - 14:50"))
        up(times)
        // The stored string is read only after pause, by which point the screen has written it.
        controller.pause()
        // lesson_time holds one start-newline-end entry per section, separated by |; index 2 is
        // row 3.
        assertEquals("14:00\n14:50", prefs.getString("lesson_time", "")!!.split("|")[2])

        // Hands the lesson-time result to the settings screen so its preview redraws with the new
        // time.
        shadowOf(setting).receiveResult(timesIntent, shadowOf(times).resultCode, null)
        ShadowLooper.idleMainLooper()
        // Side-column entry 2 reads the section number 3 followed by the new start and end.
        assertEquals("3\n14:00\n14:50", sideColumn(setting.findViewById(ViewIds.setting_timetable_view))[2])
        closeSettings(setting)
        assertEquals("3\n14:00\n14:50", sideColumn(main.findViewById(ViewIds.viewpager_timetable))[2])
    }

    @Test
    fun aBlankLessonTimeKeepsTheLaterOnesInPlaceAndBothExitsStoreOneForm() {
        // Four sections a day but only two stored times, so rows 3 and 4 start out blank.
        prefs.edit().putInt("every_day_count", 4).putString("lesson_time", "08:00\n08:50|09:00\n09:50").commit()
        // Each pass builds a new screen from the style loaded out of prefs. The back-key pass also
        // sets row 4; the toolbar pass then reloads what that pass stored and leaves unchanged.
        val stored = listOf("back key", "toolbar").map { exit ->
            InitData.lessonStyle = LessonStyleViewModel(app).getLessonStyleLiveData().value!!
            // Built with no intent, so the screen gets its data only from InitData.lessonStyle,
            // set just above.
            val controller = Robolectric.buildActivity(LessonTimeActivity::class.java).setup()
            val times = controller.get()
            if (exit == "back key") {
                pickTime(times, 4, 14)
                times.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            } else {
                up(times)
            }
            controller.pause()
            prefs.getString("lesson_time", null)
        }
        // Both exits write the same string, so neither stores a different form of the same times.
        assertEquals(stored[0], stored[1])
        val reloaded = LessonStyleViewModel(app).getLessonStyleLiveData().value!!.lessonTime
        // reloaded[3] holds row 4's time at index 3, so blank row 3 kept its place; reloaded[1] is
        // the untouched second time.
        assertEquals(listOf("09:00\n09:50", "14:00\n14:50"), listOf(reloaded[1], reloaded[3]))
    }

    @Test
    fun aNewPoolWithChosenColoursOnceSelectedColoursTheCells() {
        main = TimetableScreen.open()
        val setting = openSettings()
        item(setting, "color_box").performClick()
        val boxesIntent = shadowOf(setting).nextStartedActivityForResult.intent
        val boxes = Robolectric.buildActivity(ColorBoxActivity::class.java, boxesIntent).setup().get()
        // The add button opens a dialog to name the new pool.
        boxes.findViewById<View>(R.id.fab_add_colorbox).performClick()
        alert(boxes).apply {
            findViewById<EditText>(R.id.edit_colorbox_name)!!.setText("蓝色")
            tap(getButton(DialogInterface.BUTTON_POSITIVE))
        }
        val pools = boxes.findViewById<RecyclerView>(R.id.color_box_recycler)
        // The list fills asynchronously; the new pool is the second item, at position 1.
        TestData.waitFor { pools.adapter?.itemCount == 2 }
        val pool = layOut(pools).findViewHolderForAdapterPosition(1)!!.itemView
        assertTrue(TestData.texts(pool).contains("蓝色"))
        pool.performClick()

        val detailIntent = shadowOf(boxes).nextStartedActivityForResult.intent
        val detail = Robolectric.buildActivity(ColorBoxDetailActivity::class.java, detailIntent).setup().get()
        // The first colour card in the new pool opens the colour dialog.
        layOut(detail.findViewById(R.id.color_box_recycler)).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<View>(R.id.cardview_colorbox).performClick()
        alert(detail).apply {
            // Red, green and blue bars at 0x12, 0x34 and 0x56 make the opaque colour 0xff123456
            // checked on the cells later.
            findViewById<SeekBar>(R.id.seekBar_r)!!.progress = 0x12
            findViewById<SeekBar>(R.id.seekBar_g)!!.progress = 0x34
            findViewById<SeekBar>(R.id.seekBar_b)!!.progress = 0x56
            tap(getButton(DialogInterface.BUTTON_POSITIVE))
        }
        // The use menu item makes this pool the current one; its id, 1, goes to color_box_id.
        shadowOf(detail).clickMenuItem(ViewIds.colorbox_use)
        assertEquals(1, prefs.getInt("color_box_id", -1))

        // Results go back innermost first, detail to pools, then pools to settings, so each parent
        // hears from its own child.
        shadowOf(boxes).receiveResult(detailIntent, shadowOf(detail).resultCode, null)
        shadowOf(setting).receiveResult(boxesIntent, shadowOf(boxes).resultCode, null)
        ShadowLooper.idleMainLooper()
        // The cell's background is a GradientDrawable whose colour state list's default colour is
        // the fill.
        val colour = { grid: View, lesson: String -> (cell(grid, lesson).background as GradientDrawable).color!!.defaultColor }
        assertEquals(0xff123456.toInt(), colour(setting.findViewById(ViewIds.setting_timetable_view), "测试课程1"))
        closeSettings(setting)
        assertEquals(0xff123456.toInt(), colour(main.findViewById(ViewIds.viewpager_timetable), "高等数学"))
    }

    @Test
    fun aConfirmedLongPressDeletesAPoolButNotTheDefaultOne() {
        val dao = TestData.freshDatabase().timetableDao()
        // Pool 0 is the one the screen refuses to delete; pool 1 is an ordinary pool.
        dao.insertColorBoxes(ColorBox(0, "默认", "#ffffff"), ColorBox(1, "蓝色", "#123456"))
        val boxes = Robolectric.buildActivity(ColorBoxActivity::class.java).setup().get()
        val pools = boxes.findViewById<RecyclerView>(R.id.color_box_recycler)
        TestData.waitFor { pools.adapter?.itemCount == 2 }
        // Position 1 goes first, so pool 1 is gone before the attempt on pool 0.
        for (position in listOf(1, 0)) {
            layOut(pools).findViewHolderForAdapterPosition(position)!!.itemView.performLongClick()
            tap(alert(boxes).getButton(DialogInterface.BUTTON_POSITIVE))
        }
        // The latest toast is the refusal shown after confirming deletion of pool 0.
        assertEquals("不能删除默认颜色池", ShadowToast.getTextOfLatestToast())
        assertNull(dao.getColorBox(1) as ColorBox?)
        assertNotNull(dao.getColorBox(0) as ColorBox?)
        // RESULT_OK tells the settings screen that pools changed, so it reloads them.
        assertEquals(Activity.RESULT_OK, shadowOf(boxes).resultCode)
    }
}
