/*
 * Tests the timetable import that LoginActivity runs when opened without the score extra, and
 * TimetableImporter, which turns table cells into lessons. A successful login replaces the one old
 * stored lesson with the imported lessons, which are written asynchronously, and finishes with
 * result 2. A failed login shows a toast and leaves the old lesson in place. stored() renders each
 * lesson as name, day, sections, teacher, location and weeks, and sorts them, so whole tables
 * compare as lists.
 */
package com.peldevia.lnuplus.ui.activity

import android.content.Context
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import app.callback.LoginResultCallback
import app.crypto.TimetableImporter
import app.ui.fragment.TimetableScreen
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.room.TimetableDao
import com.peldevia.lnuplus.model.room.TimetableRepository
import org.jsoup.Jsoup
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
import org.robolectric.shadows.ShadowToast

/** Timetable import from the academic system (issue 12), against the stand-in's student 2021010101. */
@RunWith(RobolectricTestRunner::class)
class TimetableImportTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set in setUp from the fresh database; stored() reads through it.
     */
    private lateinit var dao: TimetableDao

    @Before
    fun setUp() {
        dao = TestData.freshDatabase().timetableDao()
        // An old lesson with default teacher, location and weeks; its presence later shows that
        // nothing was replaced.
        dao.insertLessons(TestData.lesson("old", "旧课程", 2, 1, 2))
        InitData.lessonList = null
        standin.StandInServer.start()
    }

    /** LoginActivity as button_lnu_login opens it (no "score" extra), after a login with these. */
    private fun importWith(password: String, intent: Intent = Intent(app, LoginActivity::class.java)): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        login.findViewById<EditText>(R.id.edit_sno).setText("2021010101")
        login.findViewById<EditText>(R.id.edit_password).setText(password)
        login.findViewById<CheckBox>(R.id.checkBox_agree).isChecked = true
        login.findViewById<android.view.View>(R.id.fab_to_login).performClick()
        return login
    }

    private fun stored() =
        dao.getAllLessons().map { "${it.lessonName} ${it.dayOfWeek} ${it.start}-${it.end} ${it.teacher} ${it.location} ${it.weeks}" }.sorted()

    @Test
    fun importReplacesTheStoredLessonsAndTheTimetableShowsThem() {
        val main = TimetableScreen.open()
        val choice = TimetableScreen.chooseImport(main, R.id.button_lnu_login)
        val login = importWith("lnu@2021", choice)
        TestData.waitFor { login.isFinishing }
        assertEquals(2, shadowOf(login).resultCode)
        // Polls until all four imported rows are present.
        TestData.waitFor { stored().size == 4 }  // the rows are inserted by an AsyncTask
        // Sections are shown as first-last, so "2-2" is a single section; the lab lesson skips
        // week 9.
        assertEquals(listOf(
            "大学物理实验 3 3-4 李华 物理楼203 1,2,3,4,5,6,7,8,10,11,12,13,14,15,16",
            "大学英语 5 2-2 王芳 外语楼305 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16",
            "形势与政策 5 2-2 赵强 综合楼101 3,5",
            "高等数学 1 1-1 张明 综合楼101 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16"), stored())

        // Back in the running MainActivity, its timetable tab shows them at once
        shadowOf(main).receiveResult(choice, 2, null)
        val texts = TimetableScreen.shown(main)
        assertTrue(texts, texts.contains("高等数学") && texts.contains("大学物理实验"))
        assertFalse(texts, texts.contains("旧课程"))
    }

    @Test
    fun wrongPasswordReportsTheFailureAndKeepsTheOldLessons() {
        val login = importWith("wrong")
        TestData.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
        assertEquals(listOf("旧课程 2 1-2 王老师 A101 1-30"), stored())
        assertEquals(emptyList<Thread>(), TestData.stuckCallbackThreads())
    }

    @Test
    fun cellsGiveSectionsAndWeeksAndAnEmptyPageKeepsTheLessons() {
        val messages = ArrayList<String>()
        val callback = object : LoginResultCallback {
            override fun onSuccess() { messages.add("ok") }
            override fun onFailure(message: String) { messages.add(message) }
        }
        // Wraps the rows in a table and selects only cells with that background colour. Label
        // cells such as the section name have no colour and are skipped, so each row yields seven
        // day cells in column order.
        fun import(rows: String) = TimetableImporter.importTimetable(TimetableRepository(app),
            Jsoup.parse("<table>$rows</table>").select("td[bgcolor=\"#EAE2F3\"]"), callback)
        val cell = "<td bgcolor=\"#EAE2F3\">"
        val empty = "$cell&nbsp;</td>".repeat(6)

        import("<tr><td>第1节</td>${cell}化学<br>钱<br>2-4,7周<br>A1</td>$empty</tr>")
        TestData.waitFor { stored().size == 1 }
        import("<tr><td>第1节</td>$empty</tr><tr>$empty</tr>")
        assertEquals(listOf("ok", "没有找到课程"), messages)
        assertEquals(listOf("化学 1 1-1 钱 A1 2,3,4,7"), stored())

        // A lesson standing in rows 1-3 is one lesson; the same name in the next row with other weeks is another
        import("<tr>${cell}化学<br>钱<br>1-8周<br>A1</td>$empty</tr>".repeat(3) +
            "<tr>${cell}化学<br>钱<br>9周<br>A1</td>$empty</tr>")
        // This import replaced the single lesson from the first one, leaving two lessons.
        TestData.waitFor { stored().size == 2 }
        assertEquals(listOf("化学 1 1-3 钱 A1 1,2,3,4,5,6,7,8", "化学 1 4-4 钱 A1 9"), stored())
    }
}
