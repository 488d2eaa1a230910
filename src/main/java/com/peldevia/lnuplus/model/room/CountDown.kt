/*
 * Room entity for a dated, timed entry; each lessonName and time pair is unique, and cdType sorts
 * entries into kinds.
 */
package com.peldevia.lnuplus.model.room

import androidx.room.Entity

@Entity(primaryKeys = ["lessonName", "time"])
class CountDown(
        val lessonName:String,
        val time:String,
        val year:Int,
        val month:Int,
        val day:Int,
        val hour:Int,
        val minute:Int,
        val location:String,
        val color:String,
        val cdType:Int
)
