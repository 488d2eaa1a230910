/*
 * Holds one lesson's id, name, weekday, start and end, location, teacher, changeable colour and
 * week list.
 */
package com.peldevia.lnuplus.model

data class LessonBean(
        val lessonId: String,
        val lessonName: String,
        val dayOfWeek: Int,
        val start: Int,
        val end: Int,
        val location: String,
        val teacher: String,
        var color: String,
        val weeks: ArrayList<Int>
)
