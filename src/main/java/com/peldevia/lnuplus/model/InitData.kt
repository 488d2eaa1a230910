/*
 * Holds process-wide mutable state in a companion object: a default lesson style plus a nullable
 * title, lesson list and function list shared between callers.
 */
package com.peldevia.lnuplus.model

import app.crypto.CourseWeek

class InitData {
    companion object {
        /**
         * The time list splits on "|" into five start–end pairs. Each pair holds two times
         * separated by a newline. One argument is 8 when CourseWeek.month is above 8, and 2
         * otherwise.
         */
        var lessonStyle = LessonStyle(16, 400, 10,
                "#FFFFFF", true, 5, 10, 5, 30, true, 5,
                200, true, true, 10,
                "8:00\n9:50|10:10\n12:00|13:30\n15:20|15:40\n17:30|18:00\n19:50".split("|") as ArrayList<String>,
                "#D81B60",
                "#FFFFFF", false,
                if (CourseWeek.month > 8) 8 else 2, 1, true, false, false, true, false, 21)
        var loadTitle: String? = null
        var lessonList: ArrayList<LessonBean>? = null
        var functionList: ArrayList<ArrayList<String>>? = null
    }
}
