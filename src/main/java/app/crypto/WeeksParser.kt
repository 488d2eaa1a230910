/*
 * Parses a week string such as "1-3,5" into the weeks 1, 2, 3 and 5, after removing spaces. A
 * non-numeric piece throws NumberFormatException.
 */
package app.crypto

/**解析周数*/
val WeeksParser = { weeks: String ->
    val lessonWeeks: ArrayList<Int> = ArrayList()
    val weekGroups = weeks.replace(" ","").split(",")
    for (weekGroup in weekGroups) {
        if (weekGroup.split("-").size == 2) {
            val start = weekGroup.split("-")[0].toInt()
            val end = weekGroup.split("-")[1].toInt()
            // A reversed range such as 5-3 adds nothing.
            for (i in start..end) {
                lessonWeeks.add(i)
            }
        } else {
            lessonWeeks.add(weekGroup.toInt())
        }
    }
    lessonWeeks
}
