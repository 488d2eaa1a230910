package app.crypto

import android.app.Activity
import androidx.fragment.app.FragmentManager
import app.callback.LoginResultCallback
import com.google.gson.Gson
import com.peldevia.lnuplus.model.GDSYHGBean
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.LessonBean
import com.peldevia.lnuplus.model.room.TimetableRepository
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements
import java.util.UUID

/**
 * 导入课表：把教务系统的课表页解析成课程，经 CourseSaver 替换已存的课程。
 * A page with no lessons, or one that doesn't read, reports failure and leaves the stored lessons.
 *
 * "Lines" below are a cell's texts split at <br>, blanks dropped; a cell holds one or more lessons
 * of four lines each, one after the other. Weeks become a list ("1-16周" = 1..16).
 *
 * importTimetable: the academic system's timetable page (xk.CourseView). One `tr` per section,
 * top to bottom = section 1, 2, … (LessonStyle's sections a day); each such row holds seven
 * `<td bgcolor="#EAE2F3">` cells, Monday to Sunday (other cells, e.g. a leading "第一大节" header,
 * have no bgcolor). A cell's lines: name, teacher, weeks ("1-16周", "1-8,10-16周"), place; an
 * empty cell holds `&nbsp;`. A lesson over two sections stands in both rows and becomes one lesson.
 *
 * import, by type ("grid" = every `tr` with exactly eight cells: a header cell, then Monday..Sunday):
 * - ZF (正方): cells of `table#Table1`, lines: name, "周一第1,2节{第1-16周}" (or "{第1-16周|单周}",
 *   "{第2-16周|双周}"), teacher, place. ZF1 (正方 2): the same cells in `table#kbtable`.
 * - XZF (新正方): `td` with id "day-section" ("1-1"), each lesson a `div.timetable_con` holding
 *   `span.title` (name) and `p`s with `span[title="节/周"]` "(1-2节)1-16周" (weeks may be
 *   "1-8周,10-16周", "2-16周(双)", "1-15周(单)"), `span[title="上课地点"]`, `span[title="教师"]`.
 * - QZ (强智; also QZ1, XQZ, XQZ1 and SDJTXY, the same jsxsd page): `table#kbtable`, the `td`s of a
 *   row are Monday..Sunday; in each `div.kbcontent` the lessons are split by a line of ten or more
 *   "-"; a lesson: name line, `<font title='老师'>`, `<font title='周次(节次)'>1-16(周)[01-02节]</font>`
 *   (weeks "1-8,10-16(周)", "1-15(单周)"), `<font title='教室'>`.
 * - HNKJ (强智 kdjw): grid, lines: name, teacher, "1-16(周)[1-2节]" ("1-15(单周)[3-4节]"), place.
 * - YMK (优慕课): grid, header "(第1-2节)", lines: name, teacher, weeks "1-16周", place.
 * - NJSJJS: grid, header "第1-2节", lines: name, teacher, "周数：1-16周" ("周数：1-3周,6-10(双)"), place.
 * - CQYD (重庆邮电): grid, header "1、2节", lines: "A1040020-大学物理", "地点：3306",
 *   weeks "1-16周" ("1-15单周", "2-5单,6-9双"), teacher (first word taken).
 * - GLDZKJ (桂林电子科技): grid, header "第一大节".."第五大节" (one section each), lines: name,
 *   teacher, weeks "1-16" ("2-5单,6-9双"), place.
 * - HBGY (湖北工业): grid, header "1-2节", lines: name, teacher, place, weeks "1-16周" ("2-16周(双)").
 * - ZNMZ (中南民族, 金智 ehall): each `div.mtt_arrange_item` with `.mtt_item_kcmc` (name, its own
 *   text), `.mtt_item_jxbmc` (teacher), `.mtt_item_room` "1-16周,星期一,第1-2节,教1-101".
 * - SCGCZYJS: rows whose third `td` holds "上课地点：教101 上课时间：第1-16周 / 星期一 / 1-2节"
 *   (such groups of six words repeated for more times; "之单"/"之双" after weeks); first `td` name,
 *   second teacher.
 * - SX (三峡): rows of six or more `td`: name, teacher, "星期一", "1-2", weeks ("全周上课", "单周上课",
 *   "双周上课" or "1-8,10-16"), place.
 * - SW (树维 EAMS) and CQKJ (EAMS, newer): the page's script,
 *   `activity = new TaskActivity("teacherId","teacher","courseId","name(code)","roomId","place","0111…");`
 *   then `index =day*unitCount+section;` per section (both 0-based; weeks: char i of the string is
 *   week i). CQKJ's form passes `actTeacherId.join(','),actTeacherName.join(',')` first and names
 *   the teachers before it in `var teachers = [{id:1,name:"张三",lab:false}];`.
 * - GDSYHG (广东石油化工): the page is the JSON array of GDSYHGBean (kcmc name, xq day "1", jcdm2
 *   sections "01,02", zcs weeks "1,2,3", jxcdmcs place, teaxms teacher).
 */
object TimetableImporter {

    fun importTimetable(repository: TimetableRepository, cells: Elements, loginCallBack: LoginResultCallback) {
        save(repository, loginCallBack) {
            val lessons = ArrayList<LessonBean>()
            // Rows in page order; a cell's place in its row gives the day
            cells.groupBy { it.parent() }.values.forEachIndexed { row, rowCells ->
                rowCells.forEachIndexed { column, cell ->
                    lessonLines(cell).forEach {
                        // A cell's lines are name, teacher, weeks and place, which is why it[3] is
                        // the place and it[1] the teacher.
                        val lesson = lesson(it[0], column + 1, listOf(row + 1, row + 1), it[3], it[1], CourseWeek.expandWeekRanges(it[2]))
                        // The same lesson in the row above goes on into this section
                        val above = lessons.indexOfFirst { l -> l.end == row && l.copy(lessonId = lesson.lessonId, start = row + 1, end = row + 1) == lesson }
                        // Three rows in a row chain together into sections 1 to 3.
                        if (above < 0) lessons.add(lesson) else lessons[above] = lessons[above].copy(end = row + 1)
                    }
                }
            }
            lessons
        }
    }

    fun import(repository: TimetableRepository, html: String, loginCallBack: LoginResultCallback,
               activity: Activity, fragmentManager: FragmentManager, type: String?) {
        // The page's script calls in on its own thread; the callback shows toasts and finishes
        activity.runOnUiThread {
            save(repository, loginCallBack) {
                // Parsing runs inside save's try, so any parse or regex error reports failure.
                val doc = Jsoup.parse(html)
                when (type) {
                    "ZF" -> zhengFang(doc.select("table#Table1 td"))
                    "ZF1" -> zhengFang(doc.select("table#kbtable td"))
                    "XZF" -> newZhengFang(doc)
                    "QZ", "QZ1", "XQZ", "XQZ1", "SDJTXY" -> qiangZhi(doc)
                    "HNKJ" -> grid(doc) { _, day, l ->
                        lesson(l[0], day, range(l[2].substringAfter("[")), l[3], l[1],
                                CourseWeek.expandWeekRanges(CourseWeek.expandOddEvenWeeks(l[2])))
                    }
                    "YMK" -> grid(doc) { header, day, l ->
                        lesson(l[0], day, CourseWeek.parseSectionRange(Regex("\\(第\\d+-\\d+节\\)").find(header)!!.value),
                                l[3], l[1], CourseWeek.expandWeekRanges(l[2]))
                    }
                    "NJSJJS" -> grid(doc) { header, day, l ->
                        lesson(l[0], day, range(header), l[3], l[1], CourseWeek.parseWeekNumbers(l[2]))
                    }
                    "CQYD" -> grid(doc) { header, day, l ->
                        lesson(l[0].substringAfter("-"), day, range(header), l[1].removePrefix("地点："),
                                l[3].substringBefore(" "), CourseWeek.expandWeekString(l[2]))
                    }
                    "GLDZKJ" -> grid(doc) { header, day, l ->
                        val section = CourseWeek.parseBigSectionIndex(header)
                        // A big section is one section, so it is both start and end.
                        lesson(l[0], day, listOf(section, section), l[3], l[1], CourseWeek.expandWeekString(l[2]))
                    }
                    "HBGY" -> grid(doc) { header, day, l -> lesson(l[0], day, range(header), l[2], l[1], parityWeeks(l[3])) }
                    "ZNMZ" -> doc.select("div.mtt_arrange_item").map {
                        // "1-16周,星期一,第1-2节,教1-101" gives weeks "1-16周", day "一", sections 1 and 2,
                        // and place "教1-101".
                        val m = Regex("(.+?)[,，\\s]*星期([一二三四五六日])[,，\\s]*第?(\\d+)-(\\d+)节[,，\\s]*(.*)")
                                .find(it.select(".mtt_item_room").text())!!.groupValues
                        lesson(it.selectFirst(".mtt_item_kcmc")!!.ownText(), CourseWeek.chineseWeekdayToInt(m[2]),
                                listOf(m[3].toInt(), m[4].toInt()), m[5], it.select(".mtt_item_jxbmc").text(),
                                CourseWeek.parseWeekNumbers(m[1]))
                    }
                    "SCGCZYJS" -> rows(doc, 3) { it[2].text().contains("上课地点：") }.flatMap { tds ->
                        CourseWeek.parseCourseSchedule(tds[2].text()).orEmpty().map {
                            // Each group is place, weeks, weekday, first section and last section.
                            lesson(tds[0].text(), CourseWeek.chineseWeekdayToInt(it[2]), listOf(it[3].toInt(), it[4].toInt()),
                                    it[0], tds[1].text(), it[1])
                        }
                    }
                    "SX" -> rows(doc, 6) { it[2].text().matches(Regex("星期[一二三四五六日]")) }.map {
                        lesson(it[0].text(), CourseWeek.chineseWeekdayToInt(it[2].text()), range(it[3].text()), it[5].text(),
                                it[1].text(), CourseWeek.expandWeekRanges(CourseWeek.expandPresetWeekAlias(it[4].text())))
                    }
                    "SW", "CQKJ" -> eams(html)
                    "GDSYHG" -> doc.text().let {
                        // The text from the first '[' to the last ']' is kept. Without any '[',
                        // substring(-1, 0) throws and the import fails.
                        Gson().fromJson(it.substring(it.indexOf('['), it.lastIndexOf(']') + 1), Array<GDSYHGBean>::class.java)
                    }.map {
                        // xq "1" becomes Monday, and jcdm2 "01,02" becomes [1, 2].
                        lesson(it.kcmc!!, it.xq!!.toInt(), range(it.jcdm2!!), it.jxcdmcs ?: "", it.teaxms ?: "",
                                CourseWeek.expandWeekRanges(it.zcs!!))
                    }
                    else -> emptyList()
                }
            }
        }
    }

    // 正方：课程名、"周一第1,2节{第1-16周|单周}"、教师、教室
    private fun zhengFang(cells: Elements) = cells.flatMap { lessonLines(it) }
            .filter { it[1].matches(Regex("周.第.+节\\{.+}")) }
            .map {
                // "周一第1,2节{第1-16周}" gives day "周一" and sections [1, 2] from the part before "{".
                lesson(it[0], CourseWeek.chineseWeekdayToInt(it[1].substring(0, 2)), range(it[1].substringBefore("{")), it[3], it[2],
                        CourseWeek.expandWeekRanges(CourseWeek.parseLessonWeeks(it[1])))
            }

    // 新正方：td id 为 "星期-节次"，每门课一个 div.timetable_con
    private fun newZhengFang(doc: Document) = doc.select("td[id]").filter { it.id().matches(Regex("[1-7]-\\d+")) }.flatMap { td ->
        td.select("div.timetable_con").map { con ->
            fun field(title: String) = con.select("p:has(span[title=\"$title\"])").text()
            // "(1-2节)1-16周" splits at ")" into sections [1, 2] and weeks "1-16周".
            val time = field("节/周")
            // Marks such as "★" are removed from the name, and id "3-5" gives day 3.
            lesson(con.select("span.title").text().replace(Regex("[★☆◆◇○●■□]"), ""), td.id().substringBefore("-").toInt(),
                    range(time.substringBefore(")")), field("上课地点"), field("教师"), parityWeeks(time.substringAfter(")")))
        }
    }

    // 强智：table#kbtable，div.kbcontent 中用 font 的 title 标明老师、周次(节次)、教室
    private fun qiangZhi(doc: Document) = doc.select("table#kbtable tr").flatMap { tr ->
        tr.select("td").flatMapIndexed { column, td ->
            td.select("div.kbcontent").flatMap { it.html().split(Regex("-{10,}")) }
                    .map { Jsoup.parseBodyFragment(it).body() }
                    .filter { it.select("font[title=\"周次(节次)\"]").hasText() }
                    .map {
                        // "1-16(周)[01-02节]" splits into weeks "1-16(周)" and sections [1, 2].
                        val time = it.select("font[title=\"周次(节次)\"]").text()
                        lesson(lines(it)[0], column + 1, range(time.substringAfter("[")), it.select("font[title=教室]").text(),
                                it.select("font[title=老师]").text(), CourseWeek.expandWeeksHtml(time.substringBefore("[")))
                    }
        }
    }

    // 树维 EAMS：脚本中的 TaskActivity 与其后的 index =星期*unitCount+节次
    private fun eams(html: String): List<LessonBean> {
        // parts[0] is the text before the first activity. Each later part holds one activity's
        // arguments and its index lines up to the next activity.
        val parts = html.split("new TaskActivity(")
        return (1 until parts.size).flatMap { k ->
            val part = parts[k]
            // Only quoted arguments are collected. CQKJ's two leading join expressions have no
            // quotes, so its name, place and weeks sit two places earlier.
            val args = Regex("\"([^\"]*)\"").findAll(part.substringBefore(");")).map { it.groupValues[1] }.toList()
            val quoted = part.startsWith("\"")
            val (name, place, weeks) = if (quoted) Triple(args[3], args[5], args[6]) else Triple(args[1], args[3], args[4])
            // In CQKJ's form the teachers come from the last "var teachers" before this activity,
            // with their names joined by commas.
            val teacher = if (quoted) args[1] else Regex("name:\"([^\"]*)\"")
                    .findAll(parts[k - 1].substringAfterLast("var teachers")).joinToString(",") { it.groupValues[1] }
            // "index =2*unitCount+4" means Wednesday, section 5. Indices 2*unitCount+4 and
            // 2*unitCount+5 give Wednesday, sections 5 to 6.
            Regex("index\\s*=\\s*(\\d+)\\s*\\*\\s*unitCount\\s*\\+\\s*(\\d+)").findAll(part)
                    .map { it.groupValues[1].toInt() to it.groupValues[2].toInt() + 1 }
                    .groupBy({ it.first }, { it.second })
                    .map { (day, sections) ->
                        lesson(name.replace(Regex("\\([^()]*\\)$"), ""), day + 1, listOf(sections.min(), sections.max()), place, teacher,
                                weeks.indices.filter { weeks[it] == '1' }.joinToString(","))
                    }
        }
    }

    // 表格：每行一个表头（节次）加周一到周日七个格子
    private fun grid(doc: Document, lessonOf: (header: String, day: Int, lines: List<String>) -> LessonBean) =
            doc.select("tr").map { it.children() }.filter { it.size == 8 }.flatMap { cells ->
                (1..7).flatMap { day -> lessonLines(cells[day]).map { lessonOf(cells[0].text(), day, it) } }
            }

    // 列表：每行一门课
    private fun rows(doc: Document, size: Int, isLesson: (Elements) -> Boolean) =
            doc.select("tr").map { it.select("td") }.filter { it.size >= size && isLesson(it) }

    /**
     * The split matches <br>, <br/> and <BR />. Each piece is reparsed so that only its text
     * remains.
     */
    private fun lines(cell: Element) = cell.html().split(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE))
            .map { Jsoup.parseBodyFragment(it).text().trim() }
            .filter { it.isNotEmpty() }

    /**
     * 8 lines give two lessons. With 6 lines, the last two are dropped.
     */
    private fun lessonLines(cell: Element) = lines(cell).chunked(4).filter { it.size == 4 }

    // 第一个和最后一个数字："1-2节"、"第1、2节"、"01,02"
    private fun range(s: String) = Regex("\\d+").findAll(s).map { it.value.toInt() }.toList().let { listOf(it.first(), it.last()) }

    // "1-8周,10-16周(双)"
    private fun parityWeeks(s: String) = CourseWeek.expandWeekRanges(s.split(",").joinToString(",") { CourseWeek.expandParityWeeks(it.trim()) })

    /**
     * Weeks "1, 2,3" become [1, 2, 3].
     */
    private fun lesson(name: String, dayOfWeek: Int, sections: List<Int>, location: String, teacher: String, weeks: String) =
            LessonBean(UUID.randomUUID().toString(), name.trim(), dayOfWeek, sections[0], sections[1], location.trim(),
                    teacher.trim(), "0", weeks.split(",").mapTo(ArrayList()) { it.trim().toInt() })

    private fun save(repository: TimetableRepository, loginCallBack: LoginResultCallback, parse: () -> List<LessonBean>) {
        val lessons = try {
            parse()
        } catch (e: Exception) {
            loginCallBack.onFailure("解析课表失败")
            return
        }
        if (lessons.isEmpty()) {
            loginCallBack.onFailure("没有找到课程")
            return
        }
        // CourseSaver.save reads this list, so it has to be set first; save then replaces it with
        // the de-duplicated list.
        InitData.lessonList = ArrayList(lessons)
        CourseSaver.save(repository)
        loginCallBack.onSuccess()
    }
}
