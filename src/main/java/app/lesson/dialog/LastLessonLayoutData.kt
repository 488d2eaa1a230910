/*
 * Holds a lesson button with its label, weekday, time numbers and lessons as one mutable record.
 */
package app.lesson.dialog

import android.widget.Button

import com.peldevia.lnuplus.model.LessonBean

data class LastLessonLayoutData(
        var lessonButton: Button,
        var buttonText: String,
        var dayOfWeek: Int,
        var lessonTime: ArrayList<Int>,
        val lessonBeanList: ArrayList<LessonBean>
)
