/*
 * Robolectric tests that drive the app's day widget and timetable widget from the outside, the way
 * a home screen would. Each test fills a fresh timetable database and places a widget through the
 * shadow AppWidgetManager. It then reads the widget's header text views and the single list row
 * built by the widget's RemoteViewsService factory, and decodes that row's bitmap to check its
 * height and pixel colours. The settings tests move seek bars and a dialog in
 * WidgetSettingActivity, then check the stored preferences, the preview cells and the next widget
 * drawing. Preferences, WidgetData bitmaps and recorded notifications outlive a single test, so
 * setUp resets them first.
 */
package com.peldevia.lnuplus.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import app.crypto.ColorHelper
import app.crypto.CourseWeek
import app.crypto.WidgetUpdater
import app.lesson.dialog.CustomViewDialog
import app.lesson.dialog.WidgetSettingsFragment
import app.viewmodel.GeneralSettingsViewModel
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.base.BaseActivity
import com.peldevia.lnuplus.model.WidgetData
import com.peldevia.lnuplus.model.room.Lesson
import com.peldevia.lnuplus.model.room.TimetableDao
import com.peldevia.lnuplus.service.UpdateDayWidgetService
import com.peldevia.lnuplus.service.UpdateWidgetService
import com.peldevia.lnuplus.ui.activity.SplashActivity
import com.peldevia.lnuplus.ui.activity.WidgetSettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.math.abs

/**
 * NATIVE graphics mode makes canvas drawing produce real pixels, which the colour checks read
 * back; the Config annotation puts ShadowHome in place of the default AppWidgetManager shadow.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [WidgetsTest.ShadowHome::class])
class WidgetsTest {
    /**
     * The home screen as the system runs it: an update addressed to a provider goes to each of
     * its widgets (Robolectric's shadow takes only updates addressed to widget ids), and list
     * refreshes are recorded.
     */
    @Implements(AppWidgetManager::class)
    class ShadowHome : ShadowAppWidgetManager() {
        /**
         * Forwards to the id-based update with every widget id the provider has, so an update
         * addressed to a provider reaches each placed widget.
         */
        @Implementation
        fun updateAppWidget(provider: ComponentName, views: RemoteViews) = updateAppWidget(getAppWidgetIds(provider), views)

        /**
         * Only records the (widget id, view id) pair; nothing is redrawn, so tests look for the
         * list view's id in the record.
         */
        @Implementation
        fun notifyAppWidgetViewDataChanged(appWidgetId: Int, viewId: Int) {
            notified.add(appWidgetId to viewId)
        }

        companion object {
            /**
             * Lives in the companion, so it is shared by every test and must be cleared in setUp.
             */
            val notified = ArrayList<Pair<Int, Int>>()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val home get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * The default preferences file, named after the package, where the widget settings under test
     * are read and written.
     */
    private val prefs get() = app.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
    private lateinit var dao: TimetableDao

    @Before
    fun setUp() {
        dao = TestData.freshDatabase().timetableDao()
        // commit() rather than apply(), so the cleared values are in place before any widget is
        // drawn.
        prefs.edit().clear().commit()
        app.getSharedPreferences("widget_id", Context.MODE_PRIVATE).edit().clear().commit()
        // The default colour pool, which the app writes on its first start.
        GeneralSettingsViewModel(app).resetColorBox()
        // These bitmaps are held outside any test instance; clearing them keeps a drawing from an
        // earlier test from carrying over.
        WidgetData.dayBitmap = null
        WidgetData.lessonBitmap = null
        ShadowHome.notified.clear()
    }

    /**
     * Runs work posted to the main looper within 50 ms of virtual time, such as refreshes and
     * toasts started by clicks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Truncates to whole pixels; at density 2.0, dp(75) is 150.
     */
    private fun dp(value: Int) = (value * app.resources.displayMetrics.density).toInt()

    /**
     * Only the day, the sections, the name and the colour vary; with the default colour "0", the
     * day-widget test expects ColorHelper.colorFor(name).
     */
    private fun lesson(id: String, name: String, day: Int, start: Int, end: Int, color: String = "0") =
        Lesson(id, day, start, "8:00", end, "9:50", name, "王老师", "A101", "1-30", color)

    /** Date line and week line of the widget. */
    private fun header(id: Int): String {
        val view = home.getViewFor(id)
        return view.findViewById<TextView>(R.id.today_date).text.toString() + " " + view.findViewById<TextView>(R.id.today_week).text
    }

    /**
     * The expected header, in the same "date week" form that header() builds; the first argument
     * to getRemainingWeeks is 2 for months up to 8 and 8 otherwise.
     */
    private val today = "${CourseWeek.month}月${CourseWeek.dayOfMonth}日 周${CourseWeek.toChineseDigit(CourseWeek.dayOfWeek)} " +
        "第${CourseWeek.getRemainingWeeks(if (CourseWeek.month <= 8) 2 else 8, 2)}周"

    /** The list row the home screen gets from the widget's service. */
    private fun row(service: Class<out RemoteViewsService>, list: ListView): ImageView {
        // Calls onDataSetChanged before count and getViewAt, as the home screen does; the factory
        // gets an empty Intent.
        val factory = Robolectric.setupService(service).onGetViewFactory(Intent())
        factory.onDataSetChanged()
        // Each widget's list holds exactly one row: an image of the whole day or the whole grid.
        assertEquals(1, factory.count)
        return factory.getViewAt(0).apply(app, list) as ImageView
    }

    private fun bitmap(service: Class<out RemoteViewsService>, id: Int) =
        (row(service, home.getViewFor(id).findViewById(R.id.lesson_list_view)).drawable as BitmapDrawable).bitmap

    /** Whether some drawn pixel has the colour (its alpha aside). */
    private fun shows(bitmap: Bitmap, colour: Int): Boolean {
        // Matches within ±2 on each RGB channel to allow for colour rounding; fully transparent
        // pixels never match. For #3366cc (51,102,204), the pixel (52,100,205) at any alpha above
        // 0 counts.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return pixels.any {
            Color.alpha(it) > 0 && abs(Color.red(it) - Color.red(colour)) <= 2 &&
                abs(Color.green(it) - Color.green(colour)) <= 2 && abs(Color.blue(it) - Color.blue(colour)) <= 2
        }
    }

    @Test
    fun dayWidgetShowsTodaysLessonsInOrderAndATapOpensTheApp() {
        // The next weekday, wrapping 7 to 1, so lesson "3" is never today's.
        val other = CourseWeek.dayOfWeek % 7 + 1
        // The lessons are inserted out of section order, so the check below shows they are sorted
        // by start section.
        dao.insertLessons(lesson("1", "大学物理", CourseWeek.dayOfWeek, 3, 4, "#3366cc"), lesson("2", "高等数学", CourseWeek.dayOfWeek, 1, 2), lesson("3", "线性代数", other, 1, 2))
        val id = home.createWidget(DayWidget::class.java, R.layout.day_row_widget)

        assertEquals(today, header(id))
        val list = home.getViewFor(id).findViewById<ListView>(R.id.lesson_list_view)
        val row = row(UpdateDayWidgetService::class.java, list)
        val day = (row.drawable as BitmapDrawable).bitmap
        // One card of 75dp a lesson, by section, each in its lesson's colour.
        assertEquals(dp(75) * 2, day.height)
        // Samples each 75dp card at x=8dp, 37dp into the card (y=37dp, then y=112dp). Section 1
        // comes first, in its name's colour, then #3366cc.
        assertEquals(listOf(ColorHelper.colorFor("高等数学"), Color.parseColor("#3366cc")), (0..1).map { day.getPixel(dp(8), dp(75) * it + dp(37)) })

        // A tap on a row sends the list's click template, completed by the row's fill-in intent.
        (list.tag as PendingIntent).send(app, 0, Intent())
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun afterTheNextDayHourTheDayWidgetShowsTomorrow() {
        // Switch hour 0 with the option on: the test expects tomorrow's lessons whatever hour it
        // runs at.
        prefs.edit().putBoolean("widget_next_day", true).putInt("widget_next_day_time", 0).commit()
        dao.insertLessons(lesson("1", "高等数学", CourseWeek.dayOfWeek, 1, 2), lesson("2", "大学物理", CourseWeek.dayOfWeek % 7 + 1, 3, 4, "#3366cc"))
        val id = home.createWidget(DayWidget::class.java, R.layout.day_row_widget)

        assertTrue(header(id), header(id).contains(" 以下是明天课程"))
        val day = bitmap(UpdateDayWidgetService::class.java, id)
        // Only tomorrow's single lesson appears: one 75dp card, in its own colour.
        assertEquals(dp(75), day.height)
        assertEquals(Color.parseColor("#3366cc"), day.getPixel(dp(8), dp(37)))
    }

    @Test
    fun timetableWidgetShowsTheWeekGridDownToTheLastSection() {
        // Day 2 is fixed, not today, because the grid shows the whole week.
        dao.insertLessons(lesson("1", "大学物理", 2, 7, 8, "#3366cc"))
        val id = home.createWidget(TimetableWidget::class.java, R.layout.day_row_widget)

        assertEquals(today, header(id))
        val grid = bitmap(UpdateWidgetService::class.java, id)
        // Rows of 150 + 10 px down to section 8 (more than the 5 a day), and the 50dp bar.
        assertEquals((150 + 10) * 8 + dp(50), grid.height)
        // Checks for the colour anywhere, since the cell's position depends on the grid layout.
        assertTrue(shows(grid, Color.parseColor("#3366cc")))
    }

    @Test
    fun refreshIconReloadsTheDayWidget() {
        // The widget is placed before the lesson exists, so its first drawing is empty and only a
        // reload can show the lesson.
        val id = home.createWidget(DayWidget::class.java, R.layout.day_row_widget)
        dao.insertLessons(lesson("1", "大学物理", CourseWeek.dayOfWeek, 1, 2))

        home.getViewFor(id).findViewById<View>(R.id.widget_icon).performClick()
        idle()
        assertEquals("可能刷新了，我也没有证据", ShadowToast.getTextOfLatestToast())
        assertEquals(dp(75), bitmap(UpdateDayWidgetService::class.java, id).height)
    }

    @Test
    fun lessonChangeRefreshesBothWidgets() {
        val day = home.createWidget(DayWidget::class.java, R.layout.day_row_widget)
        val grid = home.createWidget(TimetableWidget::class.java, R.layout.day_row_widget)
        // Baseline: without lessons, the grid has no pixel of the colour.
        assertFalse(shows(bitmap(UpdateWidgetService::class.java, grid), Color.parseColor("#3366cc")))

        dao.insertLessons(lesson("1", "大学物理", CourseWeek.dayOfWeek, 1, 2, "#3366cc"))
        // idle() lets the posted refresh run before the bitmaps are rebuilt.
        WidgetUpdater.update(app)
        idle()
        assertEquals(Color.parseColor("#3366cc"), bitmap(UpdateDayWidgetService::class.java, day).getPixel(dp(8), dp(37)))
        assertTrue(shows(bitmap(UpdateWidgetService::class.java, grid), Color.parseColor("#3366cc")))
    }

    @Test
    fun leavingTheAppRefreshesTheWidgetsLists() {
        val id = home.createWidget(DayWidget::class.java, R.layout.day_row_widget)
        // No screen of the app is open.
        BaseActivity::class.java.getDeclaredField("activityCount").apply { isAccessible = true }.setInt(null, 0)

        // The settings screen refreshes the widgets when it is left; the exit refresh comes after.
        val screen = settingsScreen().pause().stop()
        // Cleared after stop, so the check below sees only what destroy() sends.
        ShadowHome.notified.clear()
        screen.destroy()
        assertTrue(ShadowHome.notified.toString(), ShadowHome.notified.contains(id to R.id.lesson_list_view))
    }

    /** Moves a seek bar as its row does: the listener is asked, then the value is kept. */
    private fun SeekBarPreference.slideTo(value: Int) {
        // A listener that returns false leaves the value unchanged, just as a dragged seek bar row
        // would.
        if (callChangeListener(value)) this.value = value
    }

    /**
     * setup() takes the activity through create, start, resume and becoming visible.
     */
    private fun settingsScreen() = Robolectric.buildActivity(WidgetSettingActivity::class.java, Intent(app, WidgetSettingActivity::class.java)).setup()

    @Test
    fun widgetSettingChangesThePreviewAndTheNextDrawing() {
        val id = home.createWidget(TimetableWidget::class.java, R.layout.day_row_widget)
        val screen = settingsScreen()
        val fragment = screen.get().supportFragmentManager.findFragmentById(R.id.widget_container) as WidgetSettingsFragment

        fragment.findPreference<SeekBarPreference>("widget_height")!!.slideTo(100)
        idle()
        val cells = ArrayList<View>()
        // The preview's sample lesson cells carry the text 测试课程1.
        screen.get().findViewById<View>(R.id.setting_timetable_view).findViewsWithText(cells, "测试课程1", View.FIND_VIEWS_WITH_TEXT)
        // The cell height equals the slider value as given, with no dp conversion.
        assertEquals(100, cells.first().layoutParams.height)

        // Leaving the screen refreshes the widgets, so the next drawing uses the new height.
        screen.pause()
        idle()
        // Five rows of 100 plus a 10 gap, then the 50dp bar: 550 + dp(50).
        assertEquals((100 + 10) * 5 + dp(50), bitmap(UpdateWidgetService::class.java, id).height)
    }

    @Test
    fun spacingShrinksTheHeightToFitTheDayAndKeepsALaterChoice() {
        // Twelve lessons a day, at a height that is too tall to fit.
        prefs.edit().putInt("every_day_count", 12).putInt("widget_height", 150).commit()
        val screen = settingsScreen()
        val fragment = screen.get().supportFragmentManager.findFragmentById(R.id.widget_container) as WidgetSettingsFragment

        // 1920 px less the 50dp bar and 11 gaps of 10, shared by 12 lessons; the summary and the preview follow.
        fragment.findPreference<SeekBarPreference>("widget_height_distance")!!.slideTo(10)
        // Integer division; at density 1 this is (1920 − 50 − 110) / 12 = 1760 / 12 = 146.
        val fit = (1920 - dp(50) - 11 * 10) / 12
        assertEquals(fit, prefs.getInt("widget_height", 0))
        // The height summary is shown as the number followed by "dp".
        assertEquals("${fit}dp", fragment.findPreference<SeekBarPreference>("widget_height")!!.summary)
        idle()
        val cells = ArrayList<View>()
        screen.get().findViewById<View>(R.id.setting_timetable_view).findViewsWithText(cells, "测试课程1", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(fit, cells.first().layoutParams.height)

        // A manual height chosen after the fit must survive the later next-day changes.
        fragment.findPreference<SeekBarPreference>("widget_height")!!.slideTo(120)
        fragment.findPreference<Preference>("widget_next_day")!!.performClick()
        fragment.findPreference<Preference>("widget_next_day_time")!!.performClick()
        idle()
        // Exactly one CustomViewDialog is expected among the fragment's children: the one opened
        // by the click above.
        val dialog = fragment.childFragmentManager.fragments.filterIsInstance<CustomViewDialog>().single().dialog as AlertDialog
        dialog.findViewById<EditText>(R.id.edit_calender_time)!!.setText("20")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(20, prefs.getInt("widget_next_day_time", 0))
        // Still 120, so saving the hour did not refit the height.
        assertEquals(120, prefs.getInt("widget_height", 0))
    }
}
