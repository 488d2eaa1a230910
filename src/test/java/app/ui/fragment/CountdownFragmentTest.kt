package app.ui.fragment

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.crypto.CourseWeek
import app.ui.adapter.CountDownAdapter
import app.view.ids.ViewIds
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.model.room.CountDown
import com.peldevia.lnuplus.model.room.TimetableDao
import com.peldevia.lnuplus.model.room.TimetableRepository
import com.peldevia.lnuplus.ui.activity.MainActivity
import com.peldevia.lnuplus.ui.activity.SplashActivity
import com.shixia.colorpickerview.ColorPickerView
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
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CountdownFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dao: TimetableDao
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        dao = TestData.freshDatabase().timetableDao()
        // Clearing the prefs drops a countdown_type filter left by an earlier test. first_start
        // false skips the first-start setup.
        app.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
            .edit().clear().putBoolean("first_start", false).commit()
    }

    /** Starts the app and opens the countdown tab. */
    private fun openTab() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        idle()
        // MainActivity gets the intent the splash screen started, so it runs with the same extras.
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash.get()).nextStartedActivity).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.main_countdown
        idle()
    }

    /**
     * Runs main-looper tasks due within the next 50 ms of fake time, so short delayed posts run as
     * well.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Database work runs off the main thread. Poll up to 200 × 50 ms, idling between checks so
     * that posted results reach the views.
     */
    private fun waitFor(check: () -> Boolean) {
        repeat(200) {
            if (check()) return
            Thread.sleep(50)
            idle()
        }
        assertTrue("timed out", check())
    }

    /** The texts of each card, in list order. */
    private fun cards(): List<String> {
        val list = main.findViewById<RecyclerView>(ViewIds.countdown_recyclerview)
        val count = list.adapter?.itemCount ?: 0
        // Rows that are not laid out yet give "", so callers also wait for the texts to be
        // non-empty.
        return (0 until count).map { i -> list.layoutManager!!.findViewByPosition(i)?.let { TestData.texts(it).joinToString(" ") } ?: "" }
    }

    /** "yyyy-M-d H:mm", days from the app's today. */
    private fun dateFromToday(days: Int, hour: Int, minute: Int): String {
        val c = Calendar.getInstance()
        // Calendar months are 0-based, and a day past the month's end rolls into the next month or
        // year (e.g. 25 December + 10 is 4 January).
        c.set(CourseWeek.year, CourseWeek.month - 1, CourseWeek.dayOfMonth + days)
        // Only the minute is padded: 14:05 on 15 June 2099 reads "2099-6-15 14:05".
        return "${c.get(Calendar.YEAR)}-${c.get(Calendar.MONTH) + 1}-${c.get(Calendar.DAY_OF_MONTH)} $hour:${"%02d".format(minute)}"
    }

    private fun countDown(name: String, time: String, type: Int = 0, location: String = "") =
        CountDown(name, time, 0, 0, 0, 0, 0, location, "0", type)

    private fun sheet() = ShadowDialog.getLatestDialog()

    @Test
    fun countdownsShowDaysLeftAndPastOnesGreyAndLast() {
        // The past countdown is inserted first; the list must still show it last.
        dao.insertCountDowns(countDown("运动会", dateFromToday(-3, 0, 0), 1, "体育场"), countDown("期末考试", dateFromToday(10, 23, 59), 0, "A101"))
        openTab()
        waitFor { cards().size == 2 && cards().all { it.isNotEmpty() } }

        assertEquals("期末考试 A101 还有 10 天 " + dateFromToday(10, 23, 59), cards()[0])
        assertEquals("运动会 体育场 已过 3 天 " + dateFromToday(-3, 0, 0), cards()[1])
        val list = main.findViewById<RecyclerView>(ViewIds.countdown_recyclerview)
        val past = list.findViewHolderForAdapterPosition(1) as CountDownAdapter.CountDownViewHolder
        assertEquals(Color.GRAY, past.cardView.cardBackgroundColor.defaultColor)
    }

    @Test
    fun filterShowsOnlyTheChosenTypeAndKeepsIt() {
        dao.insertCountDowns(countDown("期末考试", dateFromToday(5, 9, 0), 0), countDown("体检", dateFromToday(6, 9, 0), 1))
        openTab()
        waitFor { cards().size == 2 }

        main.findViewById<View>(ViewIds.imageView_list).performClick()
        // The 考试 filter is type 0. It is shown in the title and kept in countdown_type.
        sheet().findViewById<View>(R.id.button_kaoshi).performClick()
        waitFor { cards().size == 1 }
        assertTrue(cards()[0].startsWith("期末考试"))
        assertEquals("倒计时-考试", TestData.texts(main.findViewById(ViewIds.countdown_text)).single())
        val prefs = app.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
        assertEquals(0, prefs.getInt("countdown_type", -1))

        // After a second filter, a new countdown of the first type must not bring its list back.
        main.findViewById<View>(ViewIds.imageView_list).performClick()
        sheet().findViewById<View>(R.id.button_shenghuo).performClick()
        waitFor { cards().singleOrNull()?.startsWith("体检") == true }
        // A type-0 countdown arriving while the type-1 filter is on.
        dao.insertCountDowns(countDown("期中考试", dateFromToday(7, 9, 0), 0))
        // The expected list is the current one, so no waitFor can be used. A fixed wait gives a
        // wrong refresh time to show up.
        repeat(10) { Thread.sleep(50); idle() }
        assertEquals(listOf("体检"), cards().map { it.substringBefore(" ") })
    }

    @Test
    fun addSavesTheCountdownFromTheSheet() {
        openTab()
        waitFor { main.findViewById<RecyclerView>(ViewIds.countdown_recyclerview).adapter != null }
        main.findViewById<View>(ViewIds.fab_add_countdown).performClick()
        val sheet = sheet()
        sheet.findViewById<EditText>(R.id.edit_cd_name).setText("英语四级")
        sheet.findViewById<EditText>(R.id.edit_cd_location).setText("B203")
        sheet.findViewById<View>(R.id.button_pick_time).performClick()
        idle()
        (sheet() as DatePickerDialog).apply { updateDate(2099, 5, 15) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        (sheet() as TimePickerDialog).apply { updateTime(14, 5) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The 生活 chip sets cdType 1. The colour stays "0" because none was picked.
        sheet.findViewById<Chip>(R.id.chip_shenghuo).performClick()
        sheet.findViewById<View>(R.id.button_save).performClick()

        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        waitFor { cards().size == 1 }
        assertTrue(cards()[0], cards()[0].startsWith("英语四级 B203 还有"))
        val saved = dao.getAllCountDowns().single()
        assertEquals(listOf("2099-6-15 14:05", "B203", "0", "1"), listOf(saved.time, saved.location, saved.color, saved.cdType.toString()))
    }

    @Test
    fun emptyNameIsRejected() {
        openTab()
        waitFor { main.findViewById<RecyclerView>(ViewIds.countdown_recyclerview).adapter != null }
        main.findViewById<View>(ViewIds.fab_add_countdown).performClick()
        val sheet = sheet()
        sheet.findViewById<View>(R.id.button_save).performClick()

        // The error sits on the name field and the sheet stays open.
        assertEquals("请按要求输入", sheet.findViewById<TextInputLayout>(R.id.til_cd_name).error)
        assertTrue(sheet.isShowing)
        // Give a background save time to happen before checking that nothing was stored.
        repeat(5) { Thread.sleep(50); idle() }
        assertTrue(dao.getAllCountDowns().isEmpty())
    }

    @Test
    fun editReplacesTheOldCountdown() {
        // A fixed date far ahead, so the card is never a past one, whatever today is.
        dao.insertCountDowns(countDown("期中考试", "2099-4-20 9:00"))
        openTab()
        waitFor { cards().size == 1 && cards()[0].isNotEmpty() }
        main.findViewById<RecyclerView>(ViewIds.countdown_recyclerview).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<View>(R.id.item_count_down_card_view).performClick()
        val sheet = sheet()
        assertEquals("编辑倒计时", sheet.findViewById<android.widget.TextView>(R.id.edit_title).text)
        sheet.findViewById<EditText>(R.id.edit_cd_name).setText("期中考试（补考）")
        // Picks blue, two thirds along the colour bar.
        sheet.findViewById<View>(R.id.pick_color).performClick()
        idle()
        val picker = (main.supportFragmentManager.findFragmentByTag("pickColor") as DialogFragment).dialog as AlertDialog
        val bar = picker.findViewById<ColorPickerView>(ViewIds.color_pick_view)!!
        val now = SystemClock.uptimeMillis()
        // A single ACTION_DOWN at x = two thirds of the bar's width is enough to pick the colour.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.width * 2 / 3f, 1f, 0))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        sheet.findViewById<View>(R.id.button_save).performClick()

        // The old name must be gone and only one countdown left, not a copy beside the original.
        waitFor { dao.getAllCountDowns().map { it.lessonName } == listOf("期中考试（补考）") }
        assertEquals("#0000ff", dao.getAllCountDowns().single().color)
        waitFor { cards().singleOrNull()?.startsWith("期中考试（补考）") == true }
    }

    @Test
    fun deleteRemovesTheCountdownAndNoLesson() {
        // A lesson with the same name as the countdown; deleting the countdown must leave it.
        dao.insertLessons(TestData.lesson("1", "高等数学", 1, 1, 2))
        dao.insertCountDowns(countDown("高等数学", "2099-1-10 9:00"))
        openTab()
        waitFor { cards().size == 1 && cards()[0].isNotEmpty() }
        val fragment = main.supportFragmentManager.fragments.filterIsInstance<CountdownFragment>().single()
        main.findViewById<RecyclerView>(ViewIds.countdown_recyclerview).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<View>(R.id.item_count_down_card_view).performLongClick()
        idle()
        // The confirm dialog lives in the fragment's child manager under "delete_countdown".
        val confirm = (fragment.childFragmentManager.findFragmentByTag("delete_countdown") as DialogFragment).dialog as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        assertTrue(dao.getAllCountDowns().isEmpty())
        assertEquals(listOf("高等数学"), dao.getAllLessons().map { it.lessonName })
        waitFor { cards().isEmpty() }
    }

    @Test
    fun recycledCardDropsThePreviousTexts() {
        openTab()
        val past = countDown("运动会", dateFromToday(-3, 0, 0), 1, "体育场")
        // An empty time means an undated countdown.
        val undated = countDown("高等数学", "")
        val adapter = CountDownAdapter(main, arrayListOf(past, undated), main.supportFragmentManager, TimetableRepository(app))
        // One holder bound to two items, as a RecyclerView does when it recycles a view.
        val holder = adapter.onCreateViewHolder(main.findViewById(ViewIds.countdown_recyclerview), 0)
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)

        // The undated bind must clear the time, location and label from the past one, and set "还有"
        // back in place of "已过".
        assertEquals(listOf("高等数学", "", "", "还有", ""), listOf(holder.lessonNameView, holder.timeView, holder.locationView, holder.yiguoView, holder.timeLabelView).map { it.text.toString() })
    }

    @Test
    fun daysUntilReadsNoonAs12() {
        // "now" is 9:00 today
        val nine = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0) }.timeInMillis
        // The clock is restored in finally, so later tests run on real time even if this one
        // fails.
        CourseWeek.clock = { nine }
        try {
            // Tomorrow 12:30 is 27.5 hours away; read as 00:30 it would be 15.5.
            assertEquals(1, CourseWeek.daysUntil(dateFromToday(1, 12, 30)))
        } finally {
            CourseWeek.clock = { System.currentTimeMillis() }
        }
    }
}
