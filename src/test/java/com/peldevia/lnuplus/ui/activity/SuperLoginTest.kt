/*
 * Tests SuperLoginActivity, which logs in with one of two account kinds and imports a term's
 * lessons. A qingguo extra selects the first kind and its absence the Super kind, and the
 * textView_super label names the kind in use. After log-in, a list dialog offers the terms.
 * Picking one replaces the stored lessons, refreshes InitData.lessonList and finishes with result
 * 25 on the qingguo path or 2 on the Super path, unless the test extra asks for a dialog of the
 * parsed lessons instead. Each test starts with one old stored lesson, the default colour pool,
 * empty caches and a running StandInServer, so whether the old lesson remains tells replacement
 * from failure.
 */
package com.peldevia.lnuplus.ui.activity

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.callback.LoginResultCallback
import app.network.SchoolApi
import app.ui.fragment.TimetableScreen
import app.view.ids.ViewIds
import app.viewmodel.GeneralSettingsViewModel
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonParser
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.SuperData
import com.peldevia.lnuplus.model.room.TimetableDatabase
import com.peldevia.lnuplus.ui.activity.SchoolImportTest.Companion.waitFor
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Collections

/**
 * SuperLoginActivity: import with a QingGuo account (from a "QG" school row, extra "qingguo") or a
 * "Super" account (button_super_login), against the stand-in services.
 */
@RunWith(RobolectricTestRunner::class)
class SuperLoginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every access reads the preferences of the current test's application.
     */
    private val prefs get() = app.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // The old lesson acts as a marker: it is gone after a successful import and still present
        // after a failure.
        TestData.freshDatabase().timetableDao().insertLessons(TestData.lesson("1", "旧课程", 1, 1, 2))
        // The default colour pool, as MainActivity writes it on the first start (the widgets redraw with it)
        GeneralSettingsViewModel(app).resetColorBox()
        InitData.lessonList = null
        // Emptied so that each test starts without entries left by an earlier one.
        SuperData.superList.clear()
        standin.StandInServer.start()
    }

    /**
     * Builds the screen from the intent, fills both fields and clicks login. Pending fragment
     * transactions are run at once, so a loading fragment added by the click can be found by tag
     * straight away.
     */
    private fun login(intent: Intent, account: String, password: String): SuperLoginActivity {
        val activity = Robolectric.buildActivity(SuperLoginActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.edit_sno).setText(account)
        activity.findViewById<EditText>(R.id.edit_password).setText(password)
        activity.findViewById<View>(R.id.fab_to_login).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        return activity
    }

    /** Waits for the term picker, checks its terms and picks the first. */
    private fun pickFirstTerm(vararg terms: String) {
        // Any other kind of latest dialog, or no list yet, counts as zero items and keeps the wait
        // going.
        waitFor { ((ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter?.count ?: 0) > 0 }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(terms.toList(), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        // A click on item 0 selects the first term.
        list.performItemClick(null, 0, 0)
    }

    /**
     * Each lesson is rendered as name/day/start-end/location/teacher/weeks and collected into a
     * set, so order of insertion does not matter.
     */
    private fun stored() = TimetableDatabase.getDatabase(app).timetableDao().getAllLessons()
        .map { "${it.lessonName}/${it.dayOfWeek}/${it.start}-${it.end}/${it.location}/${it.teacher}/${it.weeks}" }.toSet()

    /**
     * 1..16 gives "1,2,…,16" and 2..16 step 2 gives "2,4,…,16", the comma form of the stored
     * weeks.
     */
    private fun weeks(range: IntProgression) = range.joinToString(",")

    @Test
    fun qingGuoAccountImportsTheChosenTerm() {
        // Today tab → 青果 → the school's row
        val main = TimetableScreen.open()
        // Clicks the given import button on the timetable screen and returns the intent it
        // started.
        val choice = TimetableScreen.chooseImport(main, R.id.button_qingguo_login)
        val chooser = Robolectric.buildActivity(LoadSchoolLessonChooseActivity::class.java, choice).setup().get()
        val rows = chooser.findViewById<RecyclerView>(ViewIds.load_recycler)
        waitFor { rows.findViewHolderForAdapterPosition(0) != null }
        // Clicks the row whose text is the school's name; this relies on the texts being in the
        // same order as the recycler's children.
        rows.getChildAt(TestData.texts(rows).indexOf("辽宁大学")).performClick()
        val started = shadowOf(chooser).nextStartedActivityForResult.intent
        // The row passes its school code in the qingguo extra.
        assertEquals("10140", started.getStringExtra("qingguo"))
        val activity = login(started, "2021001", "qg123456")
        assertEquals("青果", activity.findViewById<TextView>(R.id.textView_super).text)
        pickFirstTerm("2023-2024学年第一学期", "2023-2024学年第二学期")
        // Waits until the screen has finished and the old lesson has been deleted.
        waitFor { activity.isFinishing && !stored().any { it.startsWith("旧课程") } }
        assertEquals(25, shadowOf(activity).resultCode)
        // Sixteen weekly answers with 高等数学, eight with 大学英语: one lesson each
        waitFor { stored().isNotEmpty() }
        assertEquals(setOf("高等数学/1/1-2/综合楼101/张三/${weeks(1..16)}", "大学英语/3/3-4/外语楼203/李四/${weeks(2..16 step 2)}"), stored())
        assertEquals(setOf("高等数学", "大学英语"), InitData.lessonList!!.map { it.lessonName }.toSet())
        assertEquals("青果用户", prefs.getString("user_no", ""))
        shadowOf(chooser).receiveResult(started, 25, null)
        // The chooser's own result code is passed on to MainActivity, which then shows the new
        // lessons.
        shadowOf(main).receiveResult(choice, shadowOf(chooser).resultCode, null)
        assertTrue(TimetableScreen.shown(main).contains("大学英语"))
    }

    @Test
    fun superAccountImportsTheChosenTermWithItsSections() {
        val main = TimetableScreen.open()
        val choice = TimetableScreen.chooseImport(main, R.id.button_super_login)
        val activity = login(choice, "13800000000", "super123")
        assertEquals("超级课程表", activity.findViewById<TextView>(R.id.textView_super).text)
        // A loading fragment is present while the log-in runs.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("loading") != null)
        pickFirstTerm("2023年 第1学期", "2023年 第2学期")
        waitFor { activity.isFinishing && !stored().any { it.startsWith("旧课程") } }
        assertEquals(2, shadowOf(activity).resultCode)
        waitFor { stored().isNotEmpty() }
        assertEquals(setOf("线性代数/2/1-2/理科楼305/赵六/${weeks(1..16)}", "大学物理/4/3-4/物理楼101/钱七/${weeks(1..15 step 2)}"), stored())
        assertEquals(setOf("线性代数", "大学物理"), InitData.lessonList!!.map { it.lessonName }.toSet())
        // The Super path also stores the number of sections per day and the section times, each as
        // start and end joined by a newline with sections separated by "|".
        assertEquals(12, prefs.getInt("every_day_count", 0))
        assertEquals("08:00\n08:45|08:55\n09:40", prefs.getString("lesson_time", ""))
        assertEquals("超表用户", prefs.getString("user_no", ""))
        shadowOf(main).receiveResult(choice, 2, null)
        val shown = TimetableScreen.shown(main)
        assertTrue(shown, shown.contains("线性代数") && !shown.contains("旧课程"))
    }

    @Test
    fun superTestModeShowsTheParsedLessonsAndStays() {
        // The test extra makes the screen show the parsed lessons in a dialog instead of saving
        // them.
        val activity = login(Intent(app, SuperLoginActivity::class.java).putExtra("test", true), "13800000000", "super123")
        pickFirstTerm("2023年 第1学期", "2023年 第2学期")
        waitFor { activity.supportFragmentManager.findFragmentByTag("dialog_helper") != null }
        val message = ((activity.supportFragmentManager.findFragmentByTag("dialog_helper") as DialogFragment).dialog as AlertDialog)
            .findViewById<TextView>(android.R.id.message)!!.text
        assertTrue(message.toString(), message.contains("线性代数") && message.contains("大学物理"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun wrongPasswordsShowTheServicesMessageAndKeepTheOldLessons() {
        // Each service reports its own wrong-password text. The two waits expect different toasts,
        // so the second wait can only pass on the second screen's toast.
        val qingGuo = login(Intent(app, SuperLoginActivity::class.java).putExtra("qingguo", "10140"), "2021001", "123")
        waitFor { ShadowToast.getTextOfLatestToast() == "用户名或密码错误" }
        val superLogin = login(Intent(app, SuperLoginActivity::class.java), "13800000000", "123")
        waitFor { ShadowToast.getTextOfLatestToast() == "账号或密码错误" }
        assertFalse(qingGuo.isFinishing || superLogin.isFinishing)
        assertEquals(emptyList<Thread>(), TestData.stuckCallbackThreads())
        // Neither failure touched the stored lessons; only the old one remains.
        assertEquals(setOf("旧课程"), stored().map { it.substringBefore("/") }.toSet())
    }

    @Test
    fun emptyFieldsAreMarkedAndBackCancels() {
        // With both fields empty, only the account field is marked. The password error appears
        // only after the account is filled, so the fields are checked in order and the first
        // failing one is marked.
        val activity = login(Intent(app, SuperLoginActivity::class.java), "", "")
        val account = activity.findViewById<TextInputLayout>(R.id.tip_sno)
        val password = activity.findViewById<TextInputLayout>(R.id.tip_password)
        assertEquals("请输入正确的账号", account.error)
        assertFalse(password.isErrorEnabled)
        activity.findViewById<EditText>(R.id.edit_sno).setText("13800000000")
        activity.findViewById<View>(R.id.fab_to_login).performClick()
        assertFalse(account.isErrorEnabled)
        assertEquals("请输入的密码", password.error)
        // No loading fragment was added, so no log-in began.
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("loading")) // no login started
        // onKeyDown returns true for back and finishes the screen with result 0.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(activity.isFinishing)
        assertEquals(0, shadowOf(activity).resultCode)
    }

    @Test
    fun superLoginWhoseTermsDoNotReadReportsOnlyTheFailure() {
        // Copies the server's data, replaces the first Super account's terms with text that is not
        // a term list, and points the server at the copy.
        val data = JsonParser.parseString(File(standin.StandInServer.dataFile).readText()).asJsonObject
        data.getAsJsonObject("super").getAsJsonArray("accounts")[0].asJsonObject.addProperty("terms", "系统维护中")
        val file = File.createTempFile("standin", ".json").apply { writeText(data.toString()) }
        val original = standin.StandInServer.dataFile
        standin.StandInServer.dataFile = file.path
        try {
            // A synchronized list, because the callback may run on a thread other than the test's.
            val calls = Collections.synchronizedList(ArrayList<String>())
            SchoolApi().login("13800000000", "super123", object : LoginResultCallback {
                override fun onSuccess() { calls.add("success") }
                override fun onFailure(message: String) { calls.add(message) }
            })
            waitFor { calls.isNotEmpty() }
            // Waits 200 ms longer so that a late second callback would be caught; single() then
            // shows that only the failure was reported.
            Thread.sleep(200)
            assertTrue(calls.toString(), calls.single().endsWith("很可能是账号或者密码错误噢"))
        } finally {
            // Restores the original data file so that later tests are unaffected.
            standin.StandInServer.dataFile = original
        }
    }
}
