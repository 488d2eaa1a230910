/*
 * Robolectric tests of AppSettingActivity, always opened through MainActivity's toolbar item so
 * that the intent is the one the app builds. The tests change preferences through the settings
 * fragment's Preference objects, then start a new MainActivity to check that the change holds
 * there too. Version checks and school dates come from StandInServer: serveVersion points it at a
 * copy of its data file with another version page, and tearDown points it back. tearDown also
 * resets the global night mode, which outlives each test.
 */
package com.peldevia.lnuplus.ui.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.viewpager.widget.ViewPager
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.service.LoadSchoolDateService
import org.junit.After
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppSettingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The original path is captured when the test instance is built, before any serveVersion call,
     * so tearDown can restore it.
     */
    private val dataFile = standin.StandInServer.dataFile

    @Before
    fun setUp() {
        TestData.freshDatabase()
        standin.StandInServer.start()
        // As SplashActivity leaves it before MainActivity starts.
        InitData.lessonList = ArrayList()
    }

    @After
    fun tearDown() {
        standin.StandInServer.dataFile = dataFile
        InitData.lessonList = null
        // AppCompat's default night mode is static, so a test that switches it on would carry it
        // into the next test without this reset.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    /** Serves the given version page ("name#change log#code") from a copy of the data file. */
    private fun serveVersion(version: String) {
        val copy = File.createTempFile("standin", ".json")
        // The regex replaces only the value of the "version" key, whatever it held:
        // "1.1#修复了一些问题#2" yields "version": "1.1#修复了一些问题#2".
        copy.writeText(File(dataFile).readText().replace(Regex("\"version\": \"[^\"]*\""), "\"version\": \"$version\""))
        standin.StandInServer.dataFile = copy.path
    }

    /** The settings screen as the today tab's toolbar item menu_appsetting opens it. */
    private fun openSettings() = Robolectric.buildActivity(
        AppSettingActivity::class.java, settingsFrom(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    ).setup()

    private fun settingsFrom(main: MainActivity): Intent {
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_appsetting, 0)
        // The settings screen is started for a result, so the intent is taken from that queue.
        return shadowOf(main).nextStartedActivityForResult.intent
    }

    /**
     * The !! makes a test fail at once if the screen has no preference with that key.
     */
    private fun preference(activity: FragmentActivity, key: String): Preference =
        (activity.supportFragmentManager.findFragmentById(R.id.app_setting_view) as PreferenceFragmentCompat)
            .findPreference(key)!!

    @Test
    fun settingsEntriesOpenTheirScreens() {
        val settings = openSettings().get()
        for ((key, screen) in listOf("to_timetable_theme" to TimetableThemeActivity::class,
                "to_widget_setting" to WidgetSettingActivity::class, "to_short_cut" to ShortCutActivity::class)) {
            preference(settings, key).performClick()
            // The started activity is read from the application's shadow; each read removes it, so
            // each loop step sees only its own click.
            assertEquals(screen.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun themeAndNightRecolourTheScreensAndSurviveARestart() {
        val controller = openSettings()
        (preference(controller.get(), "theme") as ListPreference).value = "1"
        ShadowLooper.idleMainLooper()
        assertEquals(app.getColor(R.color.colorRed), controller.get().color)
        assertEquals(app.getColor(R.color.colorRed), Robolectric.buildActivity(MainActivity::class.java).setup().get().color)

        preference(controller.get(), "night").performClick()
        ShadowLooper.idleMainLooper()
        ShadowLooper.idleMainLooper()
        // controller.get() returns the settings activity as recreated for the night switch.
        assertTrue(controller.get().isNight)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The night flag is read from the new MainActivity's resources, which shows that the
        // stored preference applies to the next start.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, main.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        assertEquals(app.getColor(R.color.colorBlackDark), main.color)
    }

    @Test
    fun mainHonoursHiddenBottomBarAndDefaultScreen() {
        val settings = openSettings().get()
        preference(settings, "hide_bnv").performClick()
        (preference(settings, "default_screen") as ListPreference).value = "2"
        preference(settings, "show_lnu_function").performClick()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, main.findViewById<View>(R.id.bottomNavigationView).visibility)
        // default_screen "2" makes MainActivity open on the main pager's item 2.
        assertEquals(2, main.findViewById<ViewPager>(R.id.main_viewPager).currentItem)
        // With the function area off too, the today tab's toolbar still leads back to the settings
        assertFalse(main.findViewById<View>(R.id.chip_appsetting).isShown)
        assertEquals(AppSettingActivity::class.java.name, settingsFrom(main).component!!.className)
    }

    @Test
    fun updateCheckReportsANewerVersionOrTheLatest() {
        val settings = openSettings().get()
        // The page reads name#change log#code; the "/n" in the log is expected to show as a line
        // break, as the assertion below spells out.
        serveVersion("1.1#修复了一些问题/n新增校历#2")
        settings.findViewById<View>(R.id.check_update).performClick()
        // The update dialog is shown as a DialogFragment tagged "update" once the background check
        // ends.
        TestData.waitFor { settings.supportFragmentManager.findFragmentByTag("update") != null }
        val dialog = (settings.supportFragmentManager.findFragmentByTag("update") as DialogFragment).dialog as AlertDialog
        val message = dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.contains("最新版本：1.1\n\n修复了一些问题\n新增校历"))

        // Version code 1 is expected not to count as newer, so the check ends with a toast instead
        // of a dialog.
        serveVersion("1.0#首个版本#1")
        settings.findViewById<View>(R.id.check_update).performClick()
        TestData.waitFor { ShadowToast.getTextOfLatestToast() == "已经是最新版本" }
        // No app callback may stay parked inside Looper.loop() after the two checks.
        assertEquals(emptyList<Thread>(), TestData.stuckCallbackThreads())
    }

    @Test
    fun mainChecksForUpdatesAtStart() {
        serveVersion("1.1#修复了一些问题#2")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Merely building MainActivity starts the same check; the test passes once the dialog
        // appears.
        TestData.waitFor { main.supportFragmentManager.findFragmentByTag("update") != null }
    }

    @Test
    fun aboutPageOpensFromItsShortcut() {
        // An action intent with an explicit class, as the About shortcut sends it.
        val intent = Intent("com.peldevia.lnuplus.About").setClassName("com.peldevia.lnuplus", AboutActivity::class.java.name)
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        val texts = TestData.texts(about.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("关于", "OkHttp", "jsoup", "Toasty")))
    }

    @Test
    fun schoolDatesListWhatTheServerServes() {
        val service = Robolectric.setupService(LoadSchoolDateService::class.java)
        // Robolectric connects SchoolDateActivity's bindService only to this registered binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, LoadSchoolDateService::class.java), service.onBind(null))
        val intent = Intent("com.peldevia.lnuplus.SchoolDate").setClassName("com.peldevia.lnuplus", SchoolDateActivity::class.java.name)
        val activity = Robolectric.buildActivity(SchoolDateActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(R.id.school_date_list)
        // The adapter is set only after the dates arrive, so its presence marks the end of the
        // load.
        TestData.waitFor { list.adapter != null }
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it) }
        // Each row is a name, two spaces and a date, in the order the server lists them.
        assertEquals(listOf("秋季学期开学  2025-09-01", "国庆节放假  2025-10-01", "寒假开始  2026-01-17"), rows)
    }
}
