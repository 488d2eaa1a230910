/*
 * Converts stored lessons into LessonBean objects, expanding each week string through WeeksParser,
 * and replaces InitData.lessonList only when every lesson converts. Any failure leaves the old
 * list in place and builds a message with the exception and every lesson's fields. That message is
 * shown through DialogHelper when both a context and a fragment manager were given, and the
 * Boolean tells the caller which path was taken.
 */
package app.crypto

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.LessonBean
import com.peldevia.lnuplus.model.room.Lesson
import com.peldevia.lnuplus.model.room.TimetableRepository

object LessonChooser {
    fun importLessons(lessonList: List<Lesson>, context: Context?, host: FragmentManager?, repository: TimetableRepository?):Boolean {
        val lessons: ArrayList<LessonBean> = ArrayList()

        try {
        for (lesson in lessonList) {
                lessons.add(
                LessonBean(
                    lesson.lessonId,
                    lesson.lessonName,
                    lesson.dayOfWeek,
                    lesson.start,
                    lesson.end,
                    lesson.location,
                    lesson.teacher,
                    lesson.color,
                    WeeksParser(lesson.weeks)
                )
            )
        }

            // Assigned only after the loop, so a partly built list is never published.
            InitData.lessonList = lessons
            return true
        }catch (e:Exception){
            var msg = "错误信息：$e\n"
           for (lesson in lessonList){
                msg+= "${lesson.lessonId},name:${lesson.lessonName},dayofweek:${lesson.dayOfWeek},start:${lesson.start},end:${lesson.end},location:${lesson.location},teacher:${lesson.teacher},color:${lesson.color},weeks:${lesson.weeks}\n"
            }
            // Without a context or a host, the error is reported only by returning false.
            if (context != null && host != null){
                DialogHelper.showDialog(context, host, true, context.resources.getString(R.string.format_error_tip)+msg, repository)
            }
            return false
        }
    }
}
