/*
 * Room entity for one slot of a course: a weekday, a start and end section, and text fields. Many
 * rows can share one lessonName.
 */
package com.peldevia.lnuplus.model.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class Lesson(
        @PrimaryKey
        val lessonId:String,
        val dayOfWeek: Int,
        val start: Int,
        val startTime: String,
        val end:Int,
        val endTime: String,
        val lessonName:String,
        val teacher:String,
        val location: String,
        val weeks: String,
        val color: String
)
