package app.ui.fragment

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import app.crypto.CourseWeek
import app.view.ids.ViewIds
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.ui.activity.MainActivity
import com.peldevia.lnuplus.ui.activity.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

/** The timetable tab reached from the app's start, on a fixed "today" in week 3 of the term. */
object TimetableScreen {
    /** Wednesday 14 October 2026: week 3 of a term starting on Wednesday 30 September. */
    val WEDNESDAY_OF_WEEK_3 = Calendar.getInstance().apply { set(2026, 9, 14, 10, 0, 0) }.timeInMillis

    /**
     * The name has the form PreferenceManager uses for the default preferences
     * ("<package>_preferences"), so this file is the one the app's screens read.
     */
    fun prefs() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)

    /** A started app (not the first start) with the term start set; today is [WEDNESDAY_OF_WEEK_3]. */
    fun setUp() {
        // Fixes "today" for every week computation. tearDown puts the real clock back, so later
        // tests don't inherit this date.
        CourseWeek.clock = { WEDNESDAY_OF_WEEK_3 }
        // clear() drops earlier tests' values first. Month 8 is zero-based September, matching
        // set(2026, 9, ...) for October: 30 Sep to 14 Oct is 14 days, which is days 14-20, so week
        // 3. commit() writes synchronously, so the activity sees the values.
        prefs().edit().clear().putBoolean("first_start", false).putInt("start_month", 8).putInt("start_day", 30)
            .putBoolean("show_not_in_this_week", false).commit()
    }

    fun tearDown() {
        // Restores the real clock; CourseWeek.clock is static and would otherwise leak into other
        // test classes.
        CourseWeek.clock = { System.currentTimeMillis() }
    }

    /** The MainActivity that [open] started last. */
    lateinit var controller: ActivityController<MainActivity>

    /** Starts the app as the launcher does (a later start) and selects the timetable tab. */
    fun open(): MainActivity {
        // Written again in case a test cleared the preferences after setUp, so the splash takes
        // the later-start path.
        prefs().edit().putBoolean("first_start", false).commit()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The splash starts its successor from posted work, so nextStartedActivity is only set
        // after this idle.
        ShadowLooper.idleMainLooper()
        val next = shadowOf(splash.get()).nextStartedActivity
        // Built with the splash's intent so its extras reach MainActivity; kept in controller for
        // lifecycle steps in tests.
        controller = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        val main = controller.get()
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.main_table
        // Lets the tab switch and the fragment's layout run before callers look up views.
        ShadowLooper.idleMainLooper()
        return main
    }

    /** The today tab's 导入课表, then [button] in its choice: the intent that starts for a result. */
    fun chooseImport(main: MainActivity, button: Int): Intent {
        main.findViewById<View>(R.id.button_tologin).performClick()
        ShadowLooper.idleMainLooper()
        // The choice dialog is the latest one shown; [button] must be an id inside it.
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        // Polling the result queue removes the entry, so each call sees only the start its own
        // click caused.
        return shadowOf(main).nextStartedActivityForResult.intent
    }

    /** The texts of the timetable tab's pages. */
    fun shown(main: MainActivity): String {
        ShadowLooper.idleMainLooper()
        return TestData.texts(pager(main)).joinToString()
    }

    /**
     * single() throws if the timetable fragment is missing or added twice.
     */
    fun fragment(main: MainActivity) =
        main.supportFragmentManager.fragments.filterIsInstance<TimetableFragment>().single()

    fun pager(main: MainActivity): ViewPager = main.findViewById(ViewIds.viewpager_timetable)

    /** The page on screen. */
    fun page(main: MainActivity): View {
        ShadowLooper.idleMainLooper()
        val pager = pager(main)
        // ViewPager keeps neighbouring pages laid out off screen; the shown one starts where the
        // pager has scrolled. single() throws if no child, or more than one, sits there.
        return (0 until pager.childCount).map { pager.getChildAt(it) }.single { it.left == pager.scrollX }
    }

    /** The index-th cell (empty or lesson) of a day column of the page. */
    fun cell(page: View, column: Int, index: Int): Button =
        page.findViewById<LinearLayout>(column).getChildAt(index) as Button

    fun text(page: View, column: Int, index: Int) = cell(page, column, index).text.toString()
}
