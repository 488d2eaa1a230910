/*
 * Holds a lesson name with a changeable new name and pinyin.
 */
package com.peldevia.lnuplus.model

data class ClassBean(var newLessonName: String,
                     val lessonName: String,
                     var pinyin: String)
