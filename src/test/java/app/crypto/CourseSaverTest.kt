package app.crypto

import androidx.appcompat.app.AppCompatActivity
import app.callback.LoginResultCallback
import app.viewmodel.GeneralSettingsViewModel
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.model.QingGuoLessonBean
import com.peldevia.lnuplus.model.room.TimetableDatabase
import com.peldevia.lnuplus.model.room.TimetableRepository
import com.peldevia.lnuplus.ui.activity.SchoolImportTest.Companion.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** QingGuo's weekly answers (skzs weeks, jcxx sections, day from "week1".."week7") into stored lessons. */
@RunWith(RobolectricTestRunner::class)
class CourseSaverTest {
    /**
     * Lazy, so the activity is first built in setUp by resetColorBox, after freshDatabase has
     * already replaced the database.
     */
    private val activity by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }
    /**
     * Each callback call appends one entry, "ok" or the failure message, so comparing the whole
     * list also catches a second or a missing callback.
     */
    private val results = ArrayList<String>()
    private val callback = object : LoginResultCallback {
        override fun onSuccess() { results.add("ok") }
        override fun onFailure(message: String) { results.add(message) }
    }

    @Before
    fun setUp() {
        // The old lesson each test starts from. It is stored as "旧课程/1/1-2/A101/1-30", which shows
        // the location and weeks that TestData.lesson fills in.
        TestData.freshDatabase().timetableDao().insertLessons(TestData.lesson("1", "旧课程", 1, 1, 2))
        GeneralSettingsViewModel(activity.application).resetColorBox() // as MainActivity does on the first start
    }

    private fun save(vararg beans: QingGuoLessonBean) =
        CourseSaver.saveLessons(TimetableRepository(activity), beans.toList(), callback, activity, activity.supportFragmentManager)

    private fun stored() = TimetableDatabase.getDatabase(activity).timetableDao().getAllLessons()
        .map { "${it.lessonName}/${it.dayOfWeek}/${it.start}-${it.end}/${it.location}/${it.weeks}" }.toSet()

    @Test
    fun lessonsRepeatedInTheWeeklyAnswersAreSavedOnceWithAllTheirWeeks() {
        // Beans that differ only in their week merge into one lesson (weeks 1,2,4). "2-16(双)"
        // gives the even weeks 2..16. A single section "5" gives 5-5. The two 体育 beans differ in
        // location, so they stay two lessons.
        save(QingGuoLessonBean("1", "01-02", "MA101", "教101", "张三", "高等数学", 1),
            QingGuoLessonBean("2", "01-02", "MA101", "教101", "张三", "高等数学", 1),
            QingGuoLessonBean("4", "01-02", "MA101", "教101", "张三", "高等数学", 1),
            QingGuoLessonBean("2-16(双)", "第3-4节", "EN101", "外语楼", "李四", "大学英语", 3),
            QingGuoLessonBean("2-16(双)", "第3-4节", "EN101", "外语楼", "李四", "大学英语", 3),
            QingGuoLessonBean("1-8,10-16周", "5", "PE101", "操场", "王五", "体育", 5),
            QingGuoLessonBean("1-8,10-16周", "5", "PE101", "体育馆", "王五", "体育", 5))
        assertEquals(listOf("ok"), results)
        // The save finishes after the callback, so poll until the old lesson is gone and the new
        // ones are stored.
        waitFor { !stored().any { it.startsWith("旧课程") } && stored().isNotEmpty() }
        // "1-8,10-16周" skips week 9.
        val all = (1..8) + (10..16)
        assertEquals(setOf("高等数学/1/1-2/教101/1,2,4", "大学英语/3/3-4/外语楼/${(2..16 step 2).joinToString(",")}",
            "体育/5/5-5/操场/${all.joinToString(",")}", "体育/5/5-5/体育馆/${all.joinToString(",")}"), stored())
    }

    @Test
    fun answersThatDoNotReadOrHoldNothingKeepTheOldLessons() {
        // "待定" is no section range, so parsing fails. The empty save that follows finds no
        // lessons. Neither case touches the stored lesson, even without any waiting.
        save(QingGuoLessonBean("1-16", "待定", "MA101", "教101", "张三", "高等数学", 1))
        save()
        assertEquals(listOf("课表解析失败", "没有找到课程"), results)
        assertEquals(setOf("旧课程/1/1-2/A101/1-30"), stored())
    }
}
