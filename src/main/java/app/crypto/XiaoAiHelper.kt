package app.crypto

import com.google.gson.Gson
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.XiaoAiBean
import com.peldevia.lnuplus.model.XiaoAiCourseBean

object XiaoAiHelper {
    /**
     * Seven entries, Monday to Sunday: entry i is the JSON of a XiaoAiBean holding the stored
     * lessons of day i + 1 in the 小爱课表 course format, with both ids in every course. `first`
     * is the index of the entry's first course among all exported courses, so the entries can be
     * sent one after another. miId must be digits (a Mi account id).
     */
    fun buildList(deviceId: String, miId: String): List<String> {
        val gson = Gson()
        // toLong() throws NumberFormatException for an empty, non-numeric or out-of-range miId,
        // before any entry is built.
        val userId = miId.toLong()
        // With no stored lessons, all seven entries are still built, each with an empty course
        // list and first 0.
        val lessons = InitData.lessonList.orEmpty()
        val list = ArrayList<String>()
        var first = 0
        for (day in 1..7) {
            val courses = ArrayList<XiaoAiCourseBean>()
            lessons.filter { it.dayOfWeek == day }.sortedBy { it.start }.forEach {
                // style是小爱课表的格式：文字颜色，课程自选颜色时再带背景色（"0"表示用颜色池）
                val style = HashMap<String, String>()
                style["color"] = InitData.lessonStyle.textColor
                if (it.color != "0") {
                    style["background"] = it.color
                }
                // Sections are listed one by one: start 3 and end 5 give "3,4,5", and an end
                // before the start gives "".
                courses.add(
                    XiaoAiCourseBean(
                        it.lessonName,
                        it.teacher,
                        it.location,
                        day,
                        gson.toJson(style),
                        deviceId,
                        userId,
                        it.weeks.joinToString(","),
                        (it.start..it.end).joinToString(","),
                        ""
                    )
                )
            }
            list.add(gson.toJson(XiaoAiBean(first, courses)))
            // first counts the courses of all earlier days, e.g. 3 on Monday and 2 on Tuesday give
            // Wednesday first = 5.
            first += courses.size
        }
        return list
    }
}
