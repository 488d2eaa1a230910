/*
 * Exercises importing a class timetable from a picked JSON file. The screen first shows a warning
 * dialog, then one button per distinct class with an A–Z side bar. Tapping a class replaces the
 * stored lessons with just that class's lessons. setUp opens a fresh database holding one lesson
 * with id "old" and runs the splash screen over it, and storedLessons polls until that lesson has
 * been replaced. chooseClass drives the steps both chooser screens share, and each test then
 * checks the result code, the stored rows and InitData.lessonList.
 */
package com.peldevia.lnuplus.ui.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.ui.fragment.TimetableScreen
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.room.TimetableDao
import com.peldevia.lnuplus.view.WaveSideBarView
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
class LoadFileLessonChooseTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dao: TimetableDao

    @Before
    fun setUp() {
        dao = TestData.freshDatabase().timetableDao()
        InitData.lessonList = null
        // storedLessons waits for the lesson with id "old" to disappear.
        dao.insertLessons(TestData.lesson("old", "旧课", 2, 1, 2))
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Builds one lesson object with the file's JSON keys; teacher and place are the same for every
     * lesson.
     */
    private fun lesson(name: String, classes: String, day: String, sections: String, weeks: String) =
        """{"kecheng":"$name","banji":"$classes","laoshi":"张老师","didian":"博文楼101","xingqi":"$day","jieci":"$sections","zhouci":"$weeks"}"""

    /** A class file of eleven 计算机 classes and one 英语 class, as the document picker hands it over. */
    private fun classFile(mathWeeks: String = "1-16"): Uri {
        // 高等数学 belongs to classes 1 and 2, and 程序设计 to one class each from 2 to 11, giving eleven
        // 计算机 classes. The physics line writes its day, sections and weeks in the longer forms
        // "星期五", "第7-8节" and "2-16双".
        val lessons = listOf(lesson("高等数学", "18计算机1班,18计算机2班", "1", "1-2", mathWeeks)) +
            (2..11).map { lesson("程序设计", "18计算机${it}班", "2", "3-4", "1-8") } +
            lesson("英语写作", "19英语1班", "3", "5-6", "1-16") +
            lesson("大学物理", "18计算机1班", "星期五", "第7-8节", "2-16双")
        val file = File(app.cacheDir, "classes.json")
        // The lesson objects are joined into one JSON array.
        file.writeText(lessons.joinToString(",", "[", "]"))
        return Uri.fromFile(file)
    }

    /** Starts the screen with the picked file, closes the warning and taps the class. */
    private fun <T : Activity> chooseClass(screen: Class<T>, uri: Uri, className: String, intent: Intent = Intent(app, screen).setData(uri)): T {
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        // Exactly one dialog fragment must be open, since single() throws otherwise.
        val warning = (activity as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<DialogFragment>().single().dialog as AlertDialog
        assertEquals(app.getString(R.string.load_warn), warning.findViewById<android.widget.TextView>(android.R.id.message)!!.text)
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        val list = activity.findViewById<RecyclerView>(R.id.load_recycler)
        // The 英语 class sorts under Y, last of twelve rows, so it is not among the rows laid out
        // before the jump.
        assertFalse(TestData.texts(list).contains("英语1班 19级"))
        // A–Z side bar: touching Y in its letter column brings the 英语 class up
        val sidebar = activity.findViewById<WaveSideBarView>(R.id.sidebar)
        // The bar has 27 equal letter slots, and slot 25 is Y, counting ☆ as 0 and A as 1. 25.5/27
        // of the height is the middle of that slot.
        val y = sidebar.height / 27f * 25.5f
        // x is 2 px from the right edge, inside the letter column.
        sidebar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, sidebar.width - 2f, y, 0))
        ShadowLooper.idleMainLooper()
        assertTrue(TestData.texts(list).contains("英语1班 19级"))
        list.scrollToPosition(0)
        ShadowLooper.idleMainLooper()
        // distinct classes in file order within a letter
        assertEquals((1..7).map { "计算机${it}班 18级" }, TestData.texts(list).take(7))

        (0 until list.childCount).map { list.getChildAt(it) as Button }.single { it.text == className }.performClick()
        ShadowLooper.idleMainLooper()
        return activity
    }

    private fun storedLessons(): List<String> {
        // The replacement runs in the background, so the loop waits up to about ten seconds for
        // "old" to be gone and the table to be non-empty.
        for (i in 0 until 200) {
            if (dao.getAllLessons().none { it.lessonId == "old" } && dao.getAllLessons().isNotEmpty()) break
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        // Each row reads "name day start-end teacher place weeks", sorted so that storage order
        // doesn't matter.
        return dao.getAllLessons().map { "${it.lessonName} ${it.dayOfWeek} ${it.start}-${it.end} ${it.teacher} ${it.location} ${it.weeks}" }.sorted()
    }

    @Test
    fun chosenClassReplacesTheTimetableWithExactlyItsLessons() {
        // Today tab → 班级课表文件 → the picked file
        val main = TimetableScreen.open()
        val picker = TimetableScreen.chooseImport(main, R.id.button_class_login)
        // The picked file arrives as the picker's result. The chooser intent that the main screen
        // starts next is reused whole, so the screen gets the same data and extras.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(classFile()))
        val next = shadowOf(main).nextStartedActivityForResult.intent
        val activity = chooseClass(LoadFileLessonChooseActivity::class.java, next.data!!, "计算机1班 18级", next)

        assertTrue(activity.isFinishing)
        assertEquals(2, shadowOf(activity).resultCode)
        // Class 1 gets 高等数学 and 大学物理 but not 程序设计. "星期五" becomes day 5, "第7-8节" becomes 7-8, and
        // "2-16双" becomes the even weeks.
        assertEquals(listOf(
            "大学物理 5 7-8 张老师 博文楼101 2,4,6,8,10,12,14,16",
            "高等数学 1 1-2 张老师 博文楼101 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16"), storedLessons())
        // The lesson list follows file order.
        assertEquals(listOf("高等数学", "大学物理"), InitData.lessonList!!.map { it.lessonName })
        // Handing result 2 back to the main screen makes it show the new timetable without the old
        // lesson.
        shadowOf(main).receiveResult(next, 2, null)
        val shown = TimetableScreen.shown(main)
        assertTrue(shown, shown.contains("高等数学") && !shown.contains("旧课"))
    }

    @Test
    fun olderTwinScreenImportsTheClassToo() {
        // Class 3 appears in only the 程序设计 line, so only that lesson is stored.
        val activity = chooseClass(LoadFileLessonChoose::class.java, classFile(), "计算机3班 18级")

        assertEquals(19, shadowOf(activity).resultCode)
        assertEquals("解析成功~", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("程序设计 2 3-4 张老师 博文楼101 1,2,3,4,5,6,7,8"), storedLessons())
    }

    @Test
    fun emptyFileOpensTheScreenWithNoClasses() {
        val file = File(app.cacheDir, "empty.json").apply { writeText("") }
        val activity = Robolectric.buildActivity(LoadFileLessonChooseActivity::class.java,
            Intent(app, LoadFileLessonChooseActivity::class.java).setData(Uri.fromFile(file))).setup().get()
        // An empty file gives an empty list.
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.load_recycler).adapter!!.itemCount)
    }

    @Test
    fun classWithAnUnreadableLessonKeepsTheOldTimetable() {
        // "第一周" replaces the weeks of 高等数学, which class 2 takes. That one unreadable lesson ends
        // the choice cancelled.
        val activity = chooseClass(LoadFileLessonChooseActivity::class.java, classFile("第一周"), "计算机2班 18级")

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // The old row is left in the database, and the in-memory list still holds it too.
        assertEquals(listOf("old"), dao.getAllLessons().map { it.lessonId })
        assertEquals(listOf("旧课"), InitData.lessonList!!.map { it.lessonName })
    }
}
