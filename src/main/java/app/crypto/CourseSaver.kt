package app.crypto

import android.content.Context
import androidx.fragment.app.FragmentManager
import app.callback.LoginResultCallback
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.LessonBean
import com.peldevia.lnuplus.model.QingGuoLessonBean
import com.peldevia.lnuplus.model.SuperData
import com.peldevia.lnuplus.model.room.Lesson
import com.peldevia.lnuplus.model.room.TimetableRepository
import java.util.UUID

// 保存导入的课程：替换已存的课程
object CourseSaver {

    /**
     * Stores InitData.lessonList in place of the stored lessons. A lessonId that repeats an
     * earlier one gets a new id, so REPLACE keeps every row.
     */
    fun save(repository: TimetableRepository) {
        val ids = HashSet<String>()
        val lessons = ArrayList<LessonBean>()
        InitData.lessonList!!.forEach {
            // ids.add returns false for an id already seen. With ids "a", "a", "b", the second "a"
            // gets a fresh UUID.
            lessons.add(if (ids.add(it.lessonId)) it else it.copy(lessonId = newId()))
        }
        // The shown list is swapped for the de-duplicated one, so the timetable and the stored
        // rows carry the same ids.
        InitData.lessonList = lessons
        // Clearing first makes the import replace the old lessons rather than merge with them.
        repository.clearAll()
        repository.insertLessons(*lessons.map {
            // Weeks are stored comma-joined, for example [1, 2, 3] becomes "1,2,3".
            Lesson(it.lessonId, it.dayOfWeek, it.start, "", it.end, "", it.lessonName, it.teacher,
                    it.location, it.weeks.joinToString(","), it.color)
        }.toTypedArray())
    }

    /**
     * One class's lessons from the class-timetable file (see LessonDataStore): "kecheng" name,
     * "laoshi" teacher, "didian" place, "xingqi" day ("1"…"7" or "星期一"), "jieci" sections
     * ("1-2"), "zhouci" weeks ("1-16", "1-8,10-16", "2-16双").
     */
    fun saveLessons(repository: TimetableRepository, loginCallBack: LoginResultCallback, lessonMaps: List<Map<String, String>>) {
        val lessons = try {
            lessonMaps.map {
                // A digit is tried first, and "星期一" falls back to chineseWeekdayToInt. A missing
                // key throws at !!, and the catch below fails the whole file.
                val day = it["xingqi"]!!.trim()
                lessonOf(it["kecheng"]!!, day.toIntOrNull() ?: CourseWeek.chineseWeekdayToInt(day),
                        sectionsOf(it["jieci"]!!), it["didian"] ?: "", it["laoshi"] ?: "", weeksOf(it["zhouci"]!!))
            }
        } catch (e: Exception) {
            // One unreadable lesson fails the whole import, and the stored lessons stay untouched.
            loginCallBack.onFailure("课表解析失败")
            return
        }
        store(repository, lessons, loginCallBack, null, null)
    }

    /**
     * The "Super" service's lessons in SuperData.superLessonList; the weeks are in smartPeriod
     * (week numbers separated by spaces, as the service sends them), else in period.
     */
    fun saveLessons(repository: TimetableRepository, loginCallBack: LoginResultCallback, context: Context, fragmentManager: FragmentManager) {
        val lessons = try {
            SuperData.superLessonList.map {
                lessonOf(it.name!!, it.day, listOf(it.sectionstart, it.sectionend), it.locale ?: "",
                        it.teacher ?: "", weeksOf((it.smartPeriod ?: it.period)!!))
            }
        } catch (e: Exception) {
            loginCallBack.onFailure("课表解析失败")
            return
        }
        store(repository, lessons, loginCallBack, context, fragmentManager)
    }

    /**
     * QingGuo's lessons from the answers for weeks 1..30. Each answer repeats the lessons held in
     * that week, so copies with the same name, day, sections, place and teacher become one lesson
     * holding the weeks of all of them.
     */
    fun saveLessons(repository: TimetableRepository, lessonBeanList: List<QingGuoLessonBean>, loginCallBack: LoginResultCallback, context: Context, fragmentManager: FragmentManager) {
        val lessons = try {
            // Copies that share all five fields merge into one lesson. A lesson whose room changes
            // in some weeks stays as two lessons.
            lessonBeanList.groupBy { listOf(it.kcmc, it.dayOfWeek, it.jcxx, it.skdd, it.rkjs) }.values.map { copies ->
                val bean = copies[0]
                lessonOf(bean.kcmc, bean.dayOfWeek, sectionsOf(bean.jcxx), bean.skdd, bean.rkjs,
                        copies.flatMap { weeksOf(it.skzs) })
            }
        } catch (e: Exception) {
            loginCallBack.onFailure("课表解析失败")
            return
        }
        store(repository, lessons, loginCallBack, context, fragmentManager)
    }

    /**
     * The stored lessons are replaced only when there are lessons and all of them convert;
     * otherwise the old ones stay and the callback hears of the failure.
     */
    private fun store(repository: TimetableRepository, lessons: List<Lesson>, loginCallBack: LoginResultCallback,
                      context: Context?, fragmentManager: FragmentManager?) {
        if (lessons.isEmpty()) {
            loginCallBack.onFailure("没有找到课程")
            return
        }
        // Sets InitData.lessonList, so the timetable shows the lessons at once
        if (!LessonChooser.importLessons(lessons, context, fragmentManager, repository)) {
            loginCallBack.onFailure("课表解析失败")
            return
        }
        // The old lessons are cleared only after importLessons has accepted the new ones.
        repository.clearAll()
        repository.insertLessons(*lessons.toTypedArray())
        // The class-file path passes a null context, so the widget is not updated there.
        if (context != null) WidgetUpdater.update(context)
        loginCallBack.onSuccess()
    }

    private fun lessonOf(name: String, dayOfWeek: Int, sections: List<Int>, location: String, teacher: String, weeks: List<Int>): Lesson {
        // The weeks [3, 1, 2, 1] are stored as "1,2,3". sections[0] is the first section and
        // sections[1] the last.
        return Lesson(newId(), dayOfWeek, sections[0], "", sections[1], "", name, teacher, location,
                weeks.distinct().sorted().joinToString(","), "0")
    }

    // CourseWeek's time is read once per process, so ids are not built from it
    private fun newId(): String = UUID.randomUUID().toString()

    /**
     * Week numbers of "1-16周", "1-8,10-16", "2-16(双)", "1-15单" or "1 2 3 4".
     */
    private fun weeksOf(weeks: String): List<Int> {
        // Brackets and "第" are removed, and runs of spaces or commas of either width become one
        // comma. For example "第1-8，10-16周" becomes "1-8,10-16周", and "1 2 3" becomes "1,2,3".
        val s = weeks.replace(Regex("[()（）第]"), "").trim().split(Regex("[\\s,，]+")).joinToString(",")
        // A piece that is not a number throws here, and the caller turns that into a failure.
        return CourseWeek.expandWeekString(s).split(",").map { it.toInt() }
    }

    /**
     * First and last section of "1-2", "01-02", "第1-2节" or a single "3".
     */
    private fun sectionsOf(sections: String): List<Int> {
        val range = sections.replace("第", "").replace("节", "").trim().split("-")
        // "3" gives [3, 3], because its first and last part are the same, and "第01-02节" gives [1,
        // 2].
        return listOf(range.first().trim().toInt(), range.last().trim().toInt())
    }
}
