package app.crypto

import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.room.Lesson
import com.peldevia.lnuplus.model.room.TimetableRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LessonChooserTest {

    /**
     * Day 2, sections 3 (10:10) to 4 (12:00). The assertions below read these numbers back.
     */
    private fun lesson(id: String, name: String, weeks: String) =
        Lesson(id, 2, 3, "10:10", 4, "12:00", name, "王老师", "A101", weeks, "0")

    @Test
    fun storedLessonsGoIntoInitData() {
        val dao = TestData.freshDatabase().timetableDao()
        dao.insertLessons(lesson("1", "高等数学", "1-3,5"), lesson("2", "大学英语", "2"))

        assertTrue(LessonChooser.importLessons(dao.getAllLessons(), null, null, null))

        val beans = InitData.lessonList!!.sortedBy { it.lessonId }
        assertEquals(listOf("高等数学", "大学英语"), beans.map { it.lessonName })
        // The weeks text "1-3,5" is expanded to single weeks.
        assertEquals(listOf(1, 2, 3, 5), beans[0].weeks)
        assertEquals(2, beans[0].dayOfWeek)
        assertEquals(3, beans[0].start)
        assertEquals(4, beans[0].end)
    }

    @Test
    fun malformedWeeksLeaveTheListAsItWas() {
        val app = RuntimeEnvironment.getApplication()
        val dao = TestData.freshDatabase().timetableDao()
        // Keep the reference itself: assertSame shows that a failed import does not even swap in a
        // partial list.
        val before = InitData.lessonList
        // Lesson 1 is valid, but one unreadable weeks text ("一至三周") fails the whole import.
        dao.insertLessons(lesson("1", "高等数学", "1-3"), lesson("2", "体育", "一至三周"))

        assertFalse(LessonChooser.importLessons(dao.getAllLessons(), null, null, TimetableRepository(app)))
        assertSame(before, InitData.lessonList)
    }
}
