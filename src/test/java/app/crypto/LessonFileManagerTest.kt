package app.crypto

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import app.ui.fragment.TimetableScreen
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.room.TimetableDao
import com.peldevia.lnuplus.ui.activity.SplashActivity
import org.junit.Assert.assertEquals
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
import java.io.File

/** The backup choices: what button_b_json, button_r_json / button_json_login and button_b_ics run with the picked document. */
@RunWith(RobolectricTestRunner::class)
class LessonFileManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dao: TimetableDao

    @Before
    fun setUp() {
        dao = TestData.freshDatabase().timetableDao()
        // With no list in memory, startApp has to load InitData from the fresh database.
        InitData.lessonList = null
        // Weeks given as a range, as a list with a range, and as the full 1-30.
        dao.insertLessons(TestData.lesson("1", "高等数学", 1, 1, 2, "1-16"),
            TestData.lesson("2", "大学物理", 3, 3, 4, "2,4,6-9"),
            TestData.lesson("3", "体育", 5, 7, 8, "1-30"))
        startApp()
    }

    private fun startApp() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Runs the work SplashActivity posted, so that InitData is filled before the test reads
        // it.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun exportedJsonImportsBackIntoAnEmptiedTimetableUnchanged() {
        // A copy, because InitData.lessonList is reloaded and changed by the steps below.
        val before = ArrayList(InitData.lessonList!!)
        val uri = Uri.fromFile(File(app.cacheDir, "课表备份.json"))
        assertTrue(LessonFileManager.exportLessons(uri, app))
        dao.clearAll()
        val main = TimetableScreen.open()
        assertEquals(0, InitData.lessonList!!.size)

        // 课程备份 → 恢复课程 with the picked file: the running timetable tab shows the lessons at once
        main.findViewById<View>(R.id.chip_bandr).performClick()
        ShadowLooper.idleMainLooper()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_r_json).performClick()
        // Answers the document picker the button started, as if the exported file had been picked.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("导入成功", ShadowToast.getTextOfLatestToast())
        assertTrue(TimetableScreen.shown(main).contains("高等数学"))
        // The toast and the running tab come before the database write. Wait for the write, then
        // restart, so the final check reads what was stored and not what is in memory.
        TestData.waitFor { dao.getAllLessons().isNotEmpty() }
        startApp()
        assertEquals(before.sortedBy { it.lessonId }, InitData.lessonList!!.sortedBy { it.lessonId })
    }

    @Test
    fun icsHoldsOneEventPerLessonSlot() {
        val file = File(app.cacheDir, "课表.ics")
        assertTrue(LessonFileManager.exportCalendar(Uri.fromFile(file), app))

        // Only weeks from this week up to weekCount are exported. Earlier weeks give no event.
        val thisWeek = CourseWeek.getRemainingWeeks(InitData.lessonStyle.startMonth, InitData.lessonStyle.startDay)
        val expected = InitData.lessonList!!.flatMap { lesson ->
            lesson.weeks.filter { it in thisWeek..InitData.lessonStyle.weekCount }
                .map { "SUMMARY:${lesson.lessonName} DESCRIPTION:第${lesson.start}节-第${lesson.end}节" }
        }
        // drop(1) removes the calendar header before the first event. single() fails if an event
        // lacks its SUMMARY or DESCRIPTION, or has two.
        val events = file.readText().split("BEGIN:VEVENT\n").drop(1).map { event ->
            val lines = event.lines()
            "${lines.single { it.startsWith("SUMMARY:") }} ${lines.single { it.startsWith("DESCRIPTION:") }}"
        }
        // Lesson 3 runs through week 30, so the comparison cannot pass with both sides empty.
        assertTrue(expected.isNotEmpty())
        assertEquals(expected.sorted(), events.sorted())
    }

    @Test
    fun icsDatesEachWeekInItsOwnYear() {
        // A term of 200 weeks runs through New Year whatever today is
        TimetableScreen.prefs().edit().putInt("weeks_count", 200).commit()
        dao.clearAll()
        dao.insertLessons(TestData.lesson("1", "体育", 5, 7, 8, "1-200"))
        startApp()
        val file = File(app.cacheDir, "课表.ics")
        assertTrue(LessonFileManager.exportCalendar(Uri.fromFile(file), app))

        val format = java.text.SimpleDateFormat("yyyyMMdd")
        val days = Regex("DTSTART:(\\d{8})").findAll(file.readText()).map { format.parse(it.groupValues[1])!!.time }.toList()
        // More than 53 weekly events must span at least one year's end.
        assertTrue(days.size > 53)
        // DTSTART dates parse to local midnights. A daylight-saving change makes a week 167 or 169
        // hours long. Adding one hour before truncating gives 7 days in both cases (168 and 170
        // hours).
        days.zipWithNext { a, b -> assertEquals(7L, java.util.concurrent.TimeUnit.MILLISECONDS.toDays(b - a + 3_600_000)) }
    }

    /** A picked document: its uri names no file; the provider gives the file's name. */
    class DocumentProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * One row whatever the projection asks for, holding the current name.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(name)) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Static, because Robolectric creates the provider and the test has no handle on that
             * instance.
             */
            var name = ""
            lateinit var file: File
        }
    }

    @Test
    fun pickedDocumentIsTakenAsJsonByItsNameNotItsUri() {
        DocumentProvider.file = File(app.cacheDir, "backup")
        assertTrue(LessonFileManager.exportLessons(Uri.fromFile(DocumentProvider.file), app))
        // A downloads document uri: ".../document/42" carries no file name or extension.
        Robolectric.setupContentProvider(DocumentProvider::class.java, "com.android.providers.downloads.documents")
        val document = Uri.parse("content://com.android.providers.downloads.documents/document/42")

        DocumentProvider.name = "课表备份.txt"
        // Both calls read the same content and only the display name changes, so the different
        // results come from the name alone.
        assertEquals(1, LessonFileManager.importLessons(document, app))
        DocumentProvider.name = "课表备份.json"
        assertEquals(2, LessonFileManager.importLessons(document, app))
        // The import under the .json name restored all three lessons.
        assertEquals(listOf("1", "2", "3"), InitData.lessonList!!.map { it.lessonId }.sorted())
    }
}
