/*
 * Exercises the calendar export screen against an in-memory calendar provider registered under the
 * com.android.calendar authority. setUp gives each test a fresh database, installs the provider,
 * grants both calendar permissions and sets a 120-week term with four section times. tearDown
 * restores the week count and section times and clears the lesson list. Each test fills InitData
 * or the database, clicks an export or delete button and waits for the closing toast, then reads
 * the provider's "events" and "reminders" rows back as "date start-end title". Expected dates are
 * worked out from today through CourseWeek, so they move with the current date.
 */
package com.peldevia.lnuplus.ui.activity

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import android.widget.EditText
import app.crypto.CourseWeek
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.LessonBean
import com.peldevia.lnuplus.model.room.CountDown
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/** Stands in for the system calendar (authority com.android.calendar): rows kept per table. */
class CalendarProviderStandIn : ContentProvider() {
    /**
     * Rows per table, keyed by the URI's first path segment such as "events" or "reminders"; the
     * tests read this map directly instead of querying.
     */
    val tables = HashMap<String, MutableList<ContentValues>>()
    /**
     * One counter serves every table, so ids are unique across events and reminders and start at
     * 1.
     */
    private var nextId = 1L

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * Updates change nothing and report zero rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The incoming values are copied and given the next _id, so one provider keeps insertion
        // order per table.
        val row = ContentValues(values)
        row.put("_id", nextId++)
        tables.getOrPut(uri.pathSegments[0]) { ArrayList() }.add(row)
        // The returned URI is the table's URI with the new id appended; the first insert gets id
        // 1.
        return ContentUris.withAppendedId(Uri.parse("content://com.android.calendar/" + uri.pathSegments[0]), row.getAsLong("_id"))
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // Projection, selection and sort are ignored: every row of the table comes back, and a
        // table never written to gives an empty cursor.
        val rows = tables[uri.pathSegments[0]].orEmpty()
        // Columns are the union of every stored key plus _id and description, so even an empty
        // table has those two columns; a row lacking a key yields null in that column.
        val columns = (rows.flatMap { it.keySet() } + "_id" + "description").distinct()
        val cursor = MatrixCursor(columns.toTypedArray())
        rows.forEach { row -> cursor.addRow(columns.map { row.get(it) }) }
        return cursor
    }

    /**
     * Only the id at the end of the URI is matched and the selection is ignored; the table must
     * already exist, because the lookup is forced with !!.
     */
    @Synchronized
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) =
        if (tables[uri.pathSegments[0]]!!.removeIf { it.getAsLong("_id") == ContentUris.parseId(uri) }) 1 else 0
}

@RunWith(RobolectricTestRunner::class)
class CalenderTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var calendar: CalendarProviderStandIn
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
    /**
     * The originals are captured at construction so that tearDown can undo the global changes
     * setUp makes to InitData.lessonStyle.
     */
    private val weekCount = InitData.lessonStyle.weekCount
    private val lessonTime = InitData.lessonStyle.lessonTime

    @Before
    fun setUp() {
        TestData.freshDatabase()
        // Registering under the calendar authority routes the screen's inserts, queries and
        // deletes to this instance.
        calendar = Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, "com.android.calendar")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // 120 weeks keeps lessons in this week and the next inside the term.
        InitData.lessonStyle.weekCount = 120
        // Each string is the start and end time of one section. A lesson over sections 3–4 runs
        // from section 3's start to section 4's end, 13:30-17:30, and sections 1–2 give
        // 08:00-12:00.
        InitData.lessonStyle.lessonTime = arrayListOf("8:00\n9:50", "10:10\n12:00", "13:30\n15:20", "15:40\n17:30")
    }

    @After
    fun tearDown() {
        InitData.lessonStyle.weekCount = weekCount
        InitData.lessonStyle.lessonTime = lessonTime
        InitData.lessonList = null
    }

    /** The export screen as shortcut 8 (chip_calender) opens it. */
    private fun openCalender(): CalenderActivity {
        val intent = Intent("com.peldevia.lnuplus.Calender").setClassName("com.peldevia.lnuplus", CalenderActivity::class.java.name)
        return Robolectric.buildActivity(CalenderActivity::class.java, intent).setup().get()
    }

    /** Clicks the button and waits for CalendarSync's closing toast. */
    private fun click(activity: CalenderActivity, button: Int, toast: String) {
        activity.findViewById<View>(button).performClick()
        // The export finishes off the main thread and posts its toast back, so the loop idles the
        // main looper and sleeps 50 ms up to 200 times, about ten seconds, before failing.
        for (i in 0 until 200) {
            ShadowLooper.idleMainLooper()
            // A prefix match accepts toasts that add text after the expected word.
            if (ShadowToast.getTextOfLatestToast()?.startsWith(toast) == true) return
            Thread.sleep(50)
        }
        throw AssertionError("no toast $toast, last: ${ShadowToast.getTextOfLatestToast()}")
    }

    /**
     * substring(11) drops the "yyyy-MM-dd " part of the end time, so each event reads as one date,
     * then start-end time, then title.
     */
    private fun events() = calendar.tables["events"].orEmpty().map {
        format.format(Date(it.getAsLong("dtstart"))) + "-" + format.format(Date(it.getAsLong("dtend"))).substring(11) + " " + it.getAsString("title")
    }

    /** The day of the lesson (on weekday [day]) in the week [weeks] from this one, at [time]. */
    private fun lessonDay(day: Int, weeks: Int, time: String): String {
        val date = Calendar.getInstance()
        // The first term moves today back or forward to weekday [day] of this week, and the second
        // adds whole weeks. With today on weekday 4, day 2 and weeks 1, the shift is 2 - 4 + 7 =
        // +5 days.
        date.add(Calendar.DAY_OF_MONTH, day - CourseWeek.dayOfWeek + weeks * 7)
        // The trailing space in the pattern lets the caller append "13:30-17:30 title" directly.
        return SimpleDateFormat("yyyy-MM-dd ").format(date.time) + time
    }

    @Test
    fun exportWritesOneEventPerLessonOccurrenceWithAReminderAndDeleteRemovesThem() {
        // This is the current teaching week counted from the term start, so the lessons below fall
        // in this week and the next.
        val week = CourseWeek.getRemainingWeeks(InitData.lessonStyle.startMonth, InitData.lessonStyle.startDay)
        // The first lesson occurs in two weeks and the second in one, so three events are
        // expected.
        InitData.lessonList = arrayListOf(
            LessonBean("1", "高等数学", 2, 3, 4, "A101", "王老师", "0", arrayListOf(week, week + 1)),
            LessonBean("2", "大学物理", 5, 1, 2, "B202", "李老师", "0", arrayListOf(week + 1)))
        val activity = openCalender()
        click(activity, R.id.button_to_calender, "添加成功")

        // The events are sorted first because the order of insertion is not part of the check.
        assertEquals(listOf(lessonDay(2, 0, "13:30-17:30 高等数学"), lessonDay(2, 1, "13:30-17:30 高等数学"),
            lessonDay(5, 1, "08:00-12:00 大学物理")), events().sorted())
        // There is one reminder row per event, each at 10 minutes, with the screen's time field
        // left as it opened.
        assertEquals(listOf(10, 10, 10), calendar.tables["reminders"]!!.map { it.getAsInteger("minutes") })

        // Deleting must remove every event the export wrote.
        click(activity, R.id.button_delete, "删除成功")
        assertEquals(emptyList<String>(), events())
        assertEquals(emptyList<Thread>(), TestData.stuckCallbackThreads())
    }

    @Test
    fun lessonInAWeekOfNextYearIsExportedIntoNextYear() {
        val week = CourseWeek.getRemainingWeeks(InitData.lessonStyle.startMonth, InitData.lessonStyle.startDay)
        // and a lesson on the next 29 February, which keeps its day
        val leap = Calendar.getInstance()
        var days = 0
        // The loop steps day by day to the next 29 February, running into a later year when the
        // coming February is short. days counts the steps, and it is 0 when today is that day.
        while (leap.get(Calendar.MONTH) != 1 || leap.get(Calendar.DAY_OF_MONTH) != 29) { leap.add(Calendar.DAY_OF_MONTH, 1); days++ }
        // This gives the weekday, 1–7, of that date. With today on weekday 3 and days 10: (10 + 3
        // - 1) % 7 + 1 = 6.
        val leapDay = (days + CourseWeek.dayOfWeek - 1) % 7 + 1
        // This counts whole weeks from this week's Monday. With the same numbers: (10 - 6 + 3) / 7
        // = 1.
        val leapWeeks = (days - leapDay + CourseWeek.dayOfWeek) / 7
        // The next 29 February can be almost four years (about 209 weeks) away, so 250 extra weeks
        // keep it and week+54 inside the term.
        InitData.lessonStyle.weekCount = week + 250
        // Week+54 lies more than a year ahead, so the date has to land in the following year.
        InitData.lessonList = arrayListOf(LessonBean("1", "高等数学", 2, 3, 4, "A101", "王老师", "0", arrayListOf(week + 54)),
            LessonBean("2", "体育", leapDay, 1, 1, "操场", "张老师", "0", arrayListOf(week + leapWeeks)))
        click(openCalender(), R.id.button_to_calender, "添加成功")
        assertEquals(listOf(lessonDay(2, 54, "13:30-17:30 高等数学"), SimpleDateFormat("yyyy-MM-dd ").format(leap.time) + "08:00-09:50 体育").sorted(),
            events().sorted())
    }

    @Test
    fun countdownsAreExportedAtTheirOwnHourAndPastOnesSkipped() {
        val year = Calendar.getInstance().get(Calendar.YEAR)
        TestData.freshDatabase().timetableDao().insertCountDowns(
            CountDown("期末考试", "${year + 1}-01-08 18:30", year + 1, 1, 8, 18, 30, "A101", "#ff5863", 1),
            CountDown("开学", "${year - 1}-09-01 08:00", year - 1, 9, 1, 8, 0, "", "#ff5863", 1))
        val activity = openCalender()
        // With the time field at 0 no reminder rows are written, as the null reminders table below
        // shows.
        activity.findViewById<EditText>(R.id.edit_calender_time).setText("0")
        click(activity, R.id.button_countdown_to_calender, "添加成功")

        // Only the future countdown is exported, at its own 18:30 and lasting one hour. The one
        // dated last year is skipped.
        assertEquals(listOf("${year + 1}-01-08 18:30-19:30 期末考试"), events())
        assertEquals(null, calendar.tables["reminders"])
        assertEquals(emptyList<Thread>(), TestData.stuckCallbackThreads())
    }
}
