package app.ui.fragment

import android.content.DialogInterface
import android.os.Message
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.crypto.CourseWeek
import app.lesson.dialog.WeekPickerDialog
import app.ui.fragment.TimetableScreen.open
import app.ui.fragment.TimetableScreen.page
import app.ui.fragment.TimetableScreen.pager
import app.ui.fragment.TimetableScreen.text
import app.view.ids.ViewIds
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.room.TimetableDao
import com.peldevia.lnuplus.ui.activity.MainActivity
import com.peldevia.lnuplus.ui.activity.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class TimetableFragmentTest {
    private lateinit var dao: TimetableDao

    @Before
    fun setUp() {
        dao = TestData.freshDatabase().timetableDao()
        // No list in memory, so open() loads the lessons from the fresh database.
        InitData.lessonList = null
        // A title is already set. The notice test clears it to see the server's answer.
        InitData.loadTitle = "课程表"
        TimetableScreen.setUp()
    }

    @After
    fun tearDown() = TimetableScreen.tearDown()

    @Test
    fun weeksBySwipePickerAndLongPressBackToThisWeek() {
        // The label expects week 3 as this week: lesson 1 falls in it and lesson 2 in the next
        // one.
        dao.insertLessons(TestData.lesson("1", "高等数学", 1, 1, 2, "3"), TestData.lesson("2", "大学物理", 3, 3, 4, "4"))
        val main = open()
        val label = main.findViewById<TextView>(ViewIds.button_choose_weeks)
        assertEquals("第3周", label.text.toString())
        var page = page(main)
        assertTrue(text(page, ViewIds.Mon_layout, 0).startsWith("高等数学\n@A101"))
        assertEquals("周一", TestData.texts(page.findViewById(ViewIds.date_Mon_layout))[0].substringBefore("\n"))
        assertFalse(TestData.texts(page).joinToString().contains("大学物理"))

        // Pager items are week − 1: item 3 is week 4, and this week (3) is item 2.
        pager(main).setCurrentItem(3, false)
        page = page(main)
        assertEquals("第4周\n(非本周)", label.text.toString())
        assertTrue(text(page, ViewIds.Wed_layout, 2).startsWith("大学物理"))
        assertFalse(TestData.texts(page).joinToString().contains("高等数学"))

        label.performLongClick()
        assertEquals("第3周", label.text.toString())
        assertEquals(2, pager(main).currentItem)

        label.performClick()
        ShadowLooper.idleMainLooper()
        val picker = TimetableScreen.fragment(main).childFragmentManager.findFragmentByTag("choose_week") as WeekPickerDialog
        val seekBar = picker.dialog!!.findViewById<SeekBar>(R.id.seekBar_choose_week)
        // Progress 0..29 stands for weeks 1..30, so progress 3 is week 4.
        assertEquals(29, seekBar.max)
        seekBar.progress = 3
        (picker.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(3, pager(main).currentItem)
        assertEquals("第4周\n(非本周)", label.text.toString())
        assertTrue(text(page(main), ViewIds.Wed_layout, 2).startsWith("大学物理"))
    }

    @Test
    fun otherWeeksLessonsShowOnlyWhenSet() {
        TimetableScreen.prefs().edit().putBoolean("show_not_in_this_week", true).commit()
        dao.insertLessons(TestData.lesson("2", "大学物理", 3, 3, 4, "4"))
        // With the setting on, the week-4 lesson shows on this week's page, marked "[非本周]".
        assertEquals("[非本周]\n大学物理", text(page(open()), ViewIds.Wed_layout, 2))
    }

    @Test
    fun hiddenBottomBarShowsOnePageForThisWeek() {
        TimetableScreen.prefs().edit().putBoolean("hide_bnv", true).commit()
        dao.insertLessons(TestData.lesson("1", "高等数学", 1, 1, 2, "3"), TestData.lesson("2", "大学物理", 3, 3, 4, "4"))
        val main = open()
        // One page only, for this week, so week 3's lesson is on it.
        assertEquals(1, pager(main).adapter!!.count)
        assertTrue(text(page(main), ViewIds.Mon_layout, 0).startsWith("高等数学"))
    }

    @Test
    fun titleShowsTheNoticeFromTheServer() {
        standin.StandInServer.start()
        // With no title set, the toolbar text can only come from the server's answer, and the test
        // checks that it is also stored.
        InitData.loadTitle = null
        val title = open().findViewById<TextView>(ViewIds.timetable_toolbar_text)
        for (i in 0 until 200) {
            if (title.text.isNotEmpty()) break
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        assertEquals("欢迎使用LNU+课程表", title.text.toString())
        assertEquals("欢迎使用LNU+课程表", InitData.loadTitle)
    }

    @Test
    fun titleArrivingAfterTheViewIsGoneIsDropped() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        val screen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash.get()).nextStartedActivity).setup()
        val fragment = TimetableScreen.fragment(screen.get())
        // The user leaves before the notice's answer arrives; it comes as NoticeFetcher's callback sends it.
        screen.pause().stop().destroy()
        assertNull(fragment.view)
        fragment.titleHandler.sendMessage(Message.obtain(fragment.titleHandler, 2, "欢迎使用LNU+课程表"))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun courseWeekReadsTheClockAtEachUseAndCountsAnAutumnTermIntoJanuary() {
        // The time is set to 10:00, away from midnight. Month 0 is January.
        fun at(year: Int, month: Int, day: Int) = Calendar.getInstance().apply { set(year, month, day, 10, 0, 0) }.timeInMillis
        CourseWeek.clock = { at(2027, 0, 11) }
        // Monday is 1 and Tuesday is 2.
        assertEquals(1, CourseWeek.dayOfWeek)
        // Term from Wednesday 30 September 2026: Monday 11 January 2027 starts its week 16.
        assertEquals(16, CourseWeek.getRemainingWeeks(8, 30))
        CourseWeek.clock = { at(2027, 0, 12) }
        assertEquals(2, CourseWeek.dayOfWeek)
        CourseWeek.clock = { at(2026, 9, 14) }
        // Start month 8 is September (0-based). Week 1 runs Monday 28 September to 4 October, so
        // 14 October falls in week 3.
        assertEquals(3, CourseWeek.getRemainingWeeks(8, 30))
        // Tuesday 29 December 2026 already falls in week 1 of 2027; it is in the term's week 14
        CourseWeek.clock = { at(2026, 11, 29) }
        assertEquals(14, CourseWeek.getRemainingWeeks(8, 30))
    }
}
