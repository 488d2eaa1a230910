/*
 * Robolectric tests of MainActivity's today tab, reached as the launcher would reach it, through
 * SplashActivity and the intent it starts. Before each test, setUp empties the database and clears
 * InitData's lesson and function lists, so each test stores its own lessons or countdowns through
 * the DAO. Most tests read the tab's shown texts, joined in order, or take the intent that a click
 * starts. Weather and the function list come from StandInServer on background threads and are
 * posted to the main looper, so those tests poll with TestData.waitFor. The backup and import
 * tests answer the launched document picker with receiveResult.
 */
package app.ui.fragment

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import app.crypto.CourseWeek
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.room.CountDown
import com.peldevia.lnuplus.service.LoadWeatherService
import com.peldevia.lnuplus.ui.activity.LoadFileLessonChooseActivity
import com.peldevia.lnuplus.ui.activity.LoadSchoolLessonChooseActivity
import com.peldevia.lnuplus.ui.activity.LoginActivity
import com.peldevia.lnuplus.ui.activity.MainActivity
import com.peldevia.lnuplus.ui.activity.AboutActivity
import com.peldevia.lnuplus.ui.activity.AppSettingActivity
import com.peldevia.lnuplus.ui.activity.CalenderActivity
import com.peldevia.lnuplus.ui.activity.SchoolDateActivity
import com.peldevia.lnuplus.ui.activity.SearchScoreActivity
import com.peldevia.lnuplus.ui.activity.SplashActivity
import com.peldevia.lnuplus.ui.activity.SuperLoginActivity
import com.peldevia.lnuplus.ui.activity.TimetableSettingActivity
import com.peldevia.lnuplus.ui.activity.WebViewActivity
import com.peldevia.lnuplus.ui.activity.WidgetSettingActivity
import com.peldevia.lnuplus.ui.activity.XiaoAiActivity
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class TodayFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
    /**
     * Read once, when the test instance is built, from the same CourseWeek the app uses, so
     * lessons placed on this day are the ones the app treats as today.
     */
    private val today = CourseWeek.dayOfWeek
    /**
     * Days run 1 to 7 and wrap: today 3 gives 4, and today 7 gives 7 % 7 + 1 = 1.
     */
    private val tomorrow = today % 7 + 1

    private lateinit var dao: com.peldevia.lnuplus.model.room.TimetableDao

    @Before
    fun setUp() {
        // freshDatabase drops the cached database and other static state, so each test starts with
        // empty tables.
        dao = TestData.freshDatabase().timetableDao()
        // Both lists are nulled so the app loads them again; without this, the function-list
        // test's wait would pass at once on a list left by an earlier test.
        InitData.lessonList = null
        InitData.functionList = null
        // Not the first start, so Splash leads to MainActivity; next_day off, so the tab lists
        // today's lessons unless a test turns it on.
        prefs.edit().putBoolean("first_start", false).putBoolean("next_day", false).commit()
    }

    /** The app's start: Splash, then the MainActivity it starts, on the today tab. */
    private fun startMain(): MainActivity = mainController().get()

    /**
     * Returns the controller rather than the activity so that the night-mode test can reach the
     * activity again after it is recreated.
     */
    private fun mainController(): ActivityController<MainActivity> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Splash starts MainActivity from work posted to the main looper, so the looper must run
        // before the started intent can be read.
        ShadowLooper.idleMainLooper()
        val next = shadowOf(splash.get()).nextStartedActivity
        // Splash is torn down before MainActivity starts, so only MainActivity stays alive.
        splash.pause().stop().destroy()
        return Robolectric.buildActivity(MainActivity::class.java, next).setup()
    }

    /**
     * Joining with ", " lets an assertion check an ordered run of neighbouring texts as one
     * substring.
     */
    private fun texts(main: Activity) = TestData.texts(main.findViewById(R.id.today_layout)).joinToString()

    /**
     * The date text takes CourseWeek.month as it is, while the separate month field takes
     * CourseWeek.month - 1: month 10, day 14 gives "…-10-14 08:00" with 9 in the field.
     */
    private fun countDown(name: String, day: Int) = CountDown(name, "${CourseWeek.year}-${CourseWeek.month}-$day 08:00",
        CourseWeek.year, CourseWeek.month - 1, day, 8, 0, "礼堂", "0", 0)

    @Test
    fun listsTodaysLessonsOfThisWeekAndTodaysCountdowns() {
        // English is stored second but covers periods 1-2, so the expected text lists it before
        // maths (3-4). The lesson on weeks "99" is expected to fall outside this week, and physics
        // falls on tomorrow, so neither should show.
        dao.insertLessons(TestData.lesson("1", "高等数学", today, 3, 4, "1-60"), TestData.lesson("2", "大学英语", today, 1, 2, "1-60"),
            TestData.lesson("3", "大学物理", tomorrow, 1, 2, "1-60"), TestData.lesson("4", "线性代数", today, 5, 6, "99"))
        // One countdown today and one tomorrow; only today's may appear.
        dao.insertCountDowns(countDown("期末考试", CourseWeek.dayOfMonth), countDown("运动会", CourseWeek.dayOfMonth + 1))

        val texts = texts(startMain())
        // The run is the header, the import button, then each lesson's start period, its name and
        // the detail line built from TestData.lesson's fixed room and teacher.
        assertTrue(texts, texts.contains("今日课程, 导入课表, 1, 大学英语, 第1-2节 地点：A101 老师：王老师, 3, 高等数学"))
        assertFalse(texts, texts.contains("大学物理") || texts.contains("线性代数") || texts.contains("没有课程"))
        assertTrue(texts, texts.contains("期末考试"))
        assertFalse(texts, texts.contains("运动会") || texts.contains("今天没有倒计时"))
    }

    @Test
    fun showsEmptyTextsWhenNothingIsStored() {
        // With no rows stored, both the empty-lesson text and the empty-countdown text appear.
        val texts = texts(startMain())
        assertTrue(texts, texts.contains("没有课程") && texts.contains("今天没有倒计时"))
    }

    @Test
    fun afterTheNextDayHourShowsTomorrowsLessons() {
        // A next-day hour of 0 is already reached at any time of day, so this test sees tomorrow's
        // list whenever it runs.
        prefs.edit().putBoolean("next_day", true).putInt("next_day_time", 0).commit()
        dao.insertLessons(
            TestData.lesson("1", "高等数学", today, 1, 2, "1-60"), TestData.lesson("2", "大学物理", tomorrow, 1, 2, "1-60"))

        val texts = texts(startMain())
        // The header changes to 明日课程 and only the lesson on tomorrow follows it.
        assertTrue(texts, texts.contains("明日课程, 导入课表, 1, 大学物理"))
        assertFalse(texts, texts.contains("高等数学"))
    }

    @Test
    fun showsTheServedWeatherAndRefreshesIt() {
        StandInServer.start()
        // The app binds LoadWeatherService; Robolectric connects a bindService only to a binder
        // registered for that component.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LoadWeatherService::class.java),
            Robolectric.setupService(LoadWeatherService::class.java).onBind(Intent()))
        val main = startMain()
        val city = main.findViewById<TextView>(R.id.wea_location)
        // The city text is filled in on the main looper once the background load ends.
        TestData.waitFor { city.text == "沈阳" }
        assertTrue(texts(main), texts(main).contains("天气, 多云, 温度, 12℃, 空气, 55, 5~16℃, 西南风 3级, 湿度 40%, 更新于 08:30"))
        // The city is also kept in the "weather" preferences.
        assertEquals("沈阳", app.getSharedPreferences("weather", Context.MODE_PRIVATE).getString("city", null))

        val original = StandInServer.dataFile
        val changed = File.createTempFile("standin", ".json")
        // The copy differs from the served data only in weather_ip_city, so the refresh must show
        // 大连 instead of 沈阳.
        changed.writeText(File(original).readText().replace("\"weather_ip_city\": \"沈阳\"", "\"weather_ip_city\": \"大连\""))
        StandInServer.dataFile = changed.path
        try {
            main.findViewById<View>(R.id.iv_refresh).performClick()
            TestData.waitFor { city.text == "大连" }
        } finally {
            // Restored in finally so that later tests read the original data even if the wait
            // times out.
            StandInServer.dataFile = original
        }
        // After the refresh, the temperature and conditions shown come from the copied data as
        // well.
        assertTrue(texts(main), texts(main).contains("小雨, 温度, 15℃"))
    }

    @Test
    fun nightModeSwitchesAndSticksAcrossARestart() {
        val main = mainController()
        // The toolbar's day/night item stores "night" and recreates the activity; controller.get()
        // then returns the recreated one.
        main.get().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_daynight, 0)
        ShadowLooper.idleMainLooper()
        assertTrue(prefs.getBoolean("night", false))
        // Recreated in the night theme.
        assertTrue(main.get().isNight)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(app.getColor(R.color.colorBlackDark), main.get().color)

        // Resetting the global mode first shows that a restart sets night mode again from the
        // stored "night" preference, not from what was left over.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        val restarted = startMain()
        assertTrue(restarted.isNight)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun loadsTheFunctionListFromTheNoteText() {
        StandInServer.start()
        startMain()
        // The function list loads on a background thread, so the test waits for setUp's null to be
        // replaced.
        TestData.waitFor { InitData.functionList != null }
        // The note's HTML escapes "&"; the list holds the text.
        assertEquals(listOf(listOf("校园通知", "http://notice.example/s/notice?from=app&page=1"),
            listOf("成绩说明", "http://notice.example/s/notice?page=2")), InitData.functionList)
    }

    @Test
    fun functionChipsStartTheirScreens() {
        val main = startMain()
        val chips = mapOf(R.id.chip_search_score to SearchScoreActivity::class.java,
            R.id.chip_timetablesetting to TimetableSettingActivity::class.java,
            R.id.chip_widgetsetting to WidgetSettingActivity::class.java,
            R.id.chip_xiaoai to XiaoAiActivity::class.java, R.id.chip_help to WebViewActivity::class.java,
            R.id.chip_appsetting to AppSettingActivity::class.java, R.id.chip_school_date to SchoolDateActivity::class.java,
            R.id.chip_calender to CalenderActivity::class.java, R.id.chip_about to AboutActivity::class.java)
        // nextStartedActivity removes the intent it returns, so each assertion sees only the
        // activity started by that chip.
        for ((chip, screen) in chips) {
            main.findViewById<View>(chip).performClick()
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun functionAreaHiddenWhenSwitchedOff() {
        // With show_lnu_function off, the chip group is gone and the 功能 heading is not shown.
        prefs.edit().putBoolean("show_lnu_function", false).commit()
        val main = startMain()
        assertEquals(View.GONE, main.findViewById<View>(R.id.chip_group1).visibility)
        assertFalse(texts(main).contains("功能"))
    }

    @Test
    fun backupChoiceExportsTheLessonsThroughTheDocumentPicker() {
        dao.insertLessons(TestData.lesson("1", "高等数学", 1, 1, 2))
        val main = startMain()
        main.findViewById<View>(R.id.chip_bandr).performClick()
        ShadowLooper.idleMainLooper()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        // The JSON button of the backup dialog starts an ACTION_CREATE_DOCUMENT picker for a
        // result.
        dialog.findViewById<View>(R.id.button_b_json).performClick()
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)

        val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Alessons.json")
        val written = java.io.ByteArrayOutputStream()
        // Whatever the app writes to this uri through the content resolver lands in the byte
        // stream.
        shadowOf(app.contentResolver).registerOutputStream(document, written)
        // The picker's OK result carries the document uri, and the export writes the stored
        // lessons to it as JSON.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(document))
        assertTrue(written.toString(), written.toString().contains("\"lessonName\":\"高等数学\""))
        assertEquals("导出成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun importChoiceStartsEachImport() {
        val main = startMain()
        fun choose(button: Int) = TimetableScreen.chooseImport(main, button)
        // Fragment results are matched to launches in order, so the picker that gets one goes first.
        val picker = choose(R.id.button_class_login)
        // The file need not exist: the test checks only that its uri is passed on.
        val file = Uri.fromFile(File(app.cacheDir, "classes.json"))
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(file))
        // The picked file's uri is forwarded to LoadFileLessonChooseActivity, again for a result.
        val next = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals(LoadFileLessonChooseActivity::class.java.name, next.component!!.className)
        assertEquals(file, next.data)
        // Each choose call clicks the import button again and takes the newest intent started for
        // a result.
        val login = choose(R.id.button_lnu_login)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertFalse(login.getBooleanExtra("score", false))
        // The two school imports start the same screen and differ only in the QING_GUO extra: true
        // for one, false for the other.
        assertTrue(choose(R.id.button_qingguo_login).getBooleanExtra(LoadSchoolLessonChooseActivity.QING_GUO, false))
        assertFalse(choose(R.id.button_school_login).getBooleanExtra(LoadSchoolLessonChooseActivity.QING_GUO, true))
        assertEquals(SuperLoginActivity::class.java.name, choose(R.id.button_super_login).component!!.className)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, choose(R.id.button_json_login).action)
    }
}
