/*
 * Each test hands one page format to importPage. importPage opens the page for that type, clicks
 * the import button, sends the HTML through the bridge and expects result code 25. It then waits
 * for stored lessons and returns them as a set, so order doesn't matter. grid and row build a
 * header row plus a Monday–Sunday table, weeks writes a week progression as comma-joined numbers,
 * and validWeeks writes the 53-character week mask the script pages carry. Each expected set shows
 * how one format's day, section and week notation maps into the stored fields.
 */
package com.peldevia.lnuplus.ui.activity

import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.room.TimetableDatabase
import com.peldevia.lnuplus.ui.activity.SchoolImportTest.Companion.bridge
import com.peldevia.lnuplus.ui.activity.SchoolImportTest.Companion.waitFor
import com.peldevia.lnuplus.ui.activity.SchoolImportTest.Companion.webPage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * One page of each school system, in the format TimetableImporter's comment gives, handed to the
 * web page's bridge as the page's script would after the import button; each lesson is stored as
 * "name/day/first-last section/place/teacher/weeks".
 */
@RunWith(RobolectricTestRunner::class)
class SchoolPageTypesTest {

    @Before
    fun setUp() {
        TestData.freshDatabase()
        InitData.lessonList = null
    }

    private fun importPage(type: String, html: String): Set<String> {
        val page = webPage(type)
        page.findViewById<android.view.View>(R.id.fab_toload).performClick()
        bridge(page).showSource(html)
        assertEquals(25, shadowOf(page).resultCode)
        val dao = TimetableDatabase.getDatabase(RuntimeEnvironment.getApplication()).timetableDao()
        // Storing runs in the background, so the read waits until the table has rows.
        waitFor { dao.getAllLessons().isNotEmpty() }
        return dao.getAllLessons().map { "${it.lessonName}/${it.dayOfWeek}/${it.start}-${it.end}/${it.location}/${it.teacher}/${it.weeks}" }.toSet()
    }

    /**
     * 2..16 step 2 gives "2,4,6,8,10,12,14,16".
     */
    private fun weeks(range: IntProgression) = range.joinToString(",")

    // A row of a grid page: the header cell, then Monday..Sunday
    private fun row(header: String, day: Int, vararg lines: String) =
        "<tr><td>$header</td>" + (1..7).joinToString("") { "<td>${if (it == day) lines.joinToString("<br>") else "&nbsp;"}</td>" } + "</tr>"

    private fun grid(vararg rows: String) =
        "<body><table><tr><td></td><td>星期一</td><td>星期二</td><td>星期三</td><td>星期四</td><td>星期五</td><td>星期六</td><td>星期日</td></tr>" +
                rows.joinToString("") + "</table></body>"

    /**
     * Two lessons share one cell, separated by an empty line. The second's "|双周" makes its weeks
     * even.
     */
    private val zfCell = "高等数学<br>周一第1,2节{第1-16周}<br>张三<br>教101<br><br>大学物理<br>周一第1,2节{第2-16周|双周}<br>李四<br>教102"

    @Test
    fun zf() = assertEquals(setOf("大学物理/1/1-2/教102/李四/${weeks(2..16 step 2)}", "高等数学/1/1-2/教101/张三/${weeks(1..16)}"),
        importPage("ZF", "<table id=\"Table1\"><tr><td>第1节</td><td rowspan=\"2\">$zfCell</td></tr></table>"))

    @Test
    fun zf1() = assertEquals(setOf("线性代数/3/3-4/教201/王五/${weeks(1..15 step 2)}"),
        importPage("ZF1", "<table id=\"kbtable\"><tr><td>第3节</td><td>线性代数<br>周三第3,4节{第1-15周|单周}<br>王五<br>教201</td></tr></table>"))

    @Test
    fun xzf() = assertEquals(setOf("体育/2/3-4/操场/吴老师/${weeks(2..16 step 2)}", "数据结构/2/3-4/计算机楼302/周老师/${weeks(1..8)},${weeks(10..16)}"),
        importPage("XZF", "<table><tr><td id=\"2-3\" rowspan=\"2\">" +
                "<div class=\"timetable_con\"><span class=\"title\"><font>数据结构</font>★</span>" +
                "<p><span title=\"节/周\"></span><font> (3-4节)1-8周,10-16周</font></p>" +
                "<p><span title=\"上课地点\"></span><font> 计算机楼302</font></p><p><span title=\"教师\"></span><font> 周老师</font></p></div>" +
                "<div class=\"timetable_con\"><span class=\"title\">体育</span><p><span title=\"节/周\"></span><font>(3-4节)2-16周(双)</font></p>" +
                "<p><span title=\"上课地点\"></span><font>操场</font></p><p><span title=\"教师\"></span><font>吴老师</font></p></div></td></tr></table>"))

    /**
     * Columns run from Monday. The first cell holds two lessons split by a dashed line, the second
     * is empty, and the third is Wednesday. "1-8,10-16(周)" and "(单周)" show the two week forms.
     */
    private val qzPage = "<table id=\"kbtable\"><tr><th>第一大节</th><td><div class=\"kbcontent\">概率论<br><font title='老师'>孙老师</font><br>" +
            "<font title='周次(节次)'>1-16(周)[01-02节]</font><br><font title='教室'>教301</font><br>---------------------<br>" +
            "形势与政策<br><font title='老师'>郑老师</font><br><font title='周次(节次)'>1-15(单周)[01-02节]</font><br><font title='教室'>教302</font></div></td>" +
            "<td><div class=\"kbcontent\">&nbsp;</div></td><td><div class=\"kbcontent\">Java程序设计<br><font title='老师'>冯老师</font><br>" +
            "<font title='周次(节次)'>1-8,10-16(周)[03-04节]</font><br><font title='教室'>机房1</font></div></td></tr></table>"

    @Test
    fun qzAndSdjtxy() {
        // Both types read the same page into the same lessons.
        for (type in listOf("QZ", "SDJTXY")) {
            assertEquals(setOf("Java程序设计/3/3-4/机房1/冯老师/${weeks(1..8)},${weeks(10..16)}",
                "形势与政策/1/1-2/教302/郑老师/${weeks(1..15 step 2)}", "概率论/1/1-2/教301/孙老师/${weeks(1..16)}"), importPage(type, qzPage))
        }
    }

    @Test
    fun hnkj() = assertEquals(setOf("大学化学/2/1-2/化学楼101/钱老师/${weeks(1..16)}", "有机化学/5/3-4/化学楼102/钱老师/${weeks(1..15 step 2)}"),
        importPage("HNKJ", grid(row("第一大节", 2, "大学化学", "钱老师", "1-16(周)[1-2节]", "化学楼101"),
            row("第二大节", 5, "有机化学", "钱老师", "1-15(单周)[3-4节]", "化学楼102"))))

    @Test
    fun ymk() = assertEquals(setOf("马克思主义原理/4/1-2/文科楼101/陈老师/${weeks(1..8)},${weeks(10..16)}"),
        importPage("YMK", grid(row("第一大节(第1-2节)", 4, "马克思主义原理", "陈老师", "1-8周,10-16周", "文科楼101"))))

    @Test
    fun njsjjs() = assertEquals(setOf("审计学/5/3-4/学海楼201/冯老师/1,2,3,6,8,10"),
        importPage("NJSJJS", grid(row("第3-4节", 5, "审计学", "冯老师", "周数：1-3周,6-10(双)", "学海楼201"))))

    @Test
    fun cqyd() = assertEquals(setOf("大学物理/2/1-2/3306/陈一/${weeks(1..15 step 2)}"),
        importPage("CQYD", grid(row("1、2节", 2, "A1040020-大学物理", "地点：3306", "1-15单周", "陈一 讲师"))))

    @Test
    fun gldzkj() = assertEquals(setOf("电路分析/6/2-2/1教201/黄老师/3,5,6,8"),
        importPage("GLDZKJ", grid(row("第二大节", 6, "电路分析", "黄老师", "2-5单,6-9双", "1教201"))))

    @Test
    fun hbgy() = assertEquals(setOf("软件工程/7/1-2/6教101/林老师/${weeks(2..16 step 2)}"),
        importPage("HBGY", grid(row("1-2节", 7, "软件工程", "林老师", "6教101", "2-16周(双)"))))

    @Test
    fun znmz() = assertEquals(setOf("民族理论/2/3-4/教1-101/马老师/${weeks(1..16)}"),
        importPage("ZNMZ", "<div class=\"mtt_arrange_item\"><div class=\"mtt_item_kcmc\">民族理论<span class=\"mtt_item_bjmc\">[01]</span></div>" +
                "<div class=\"mtt_item_jxbmc\">马老师</div><div class=\"mtt_item_room\">1-16周,星期二,第3-4节,教1-101</div></div>"))

    @Test
    fun scgczyjs() = assertEquals(setOf("机械制图/1/1-2/实训楼101/何老师/${weeks(1..16)}", "机械制图/3/3-4/实训楼102/何老师/${weeks(1..15 step 2)}"),
        importPage("SCGCZYJS", "<table><tr><td>课程</td><td>教师</td><td>安排</td></tr><tr><td>机械制图</td><td>何老师</td>" +
                "<td>上课地点：实训楼101 上课时间：第1-16周 / 星期一 / 1-2节 上课地点：实训楼102 上课时间：第1-15周之单 / 星期三 / 3-4节</td></tr></table>"))

    @Test
    fun sx() = assertEquals(setOf("水利工程/4/5-6/水利楼101/罗老师/${weeks(1..15 step 2)}"),
        importPage("SX", "<table><tr><td>水利工程</td><td>罗老师</td><td>星期四</td><td>5-6</td><td>单周上课</td><td>水利楼101</td></tr></table>"))

    // "0" for week 0, then one character a week
    private fun validWeeks(range: IntProgression) = (0..52).joinToString("") { if (it in range) "1" else "0" }

    @Test
    fun sw() = assertEquals(setOf("高等数学/1/1-2/一教301/张老师/${weeks(1..16)}"),
        importPage("SW", "<script>var table0 = new CourseTable(2023,84);\n" +
                "activity = new TaskActivity(\"1001\",\"张老师\",\"2001(MATH101)\",\"高等数学(MATH101.01)\",\"301\",\"一教301\",\"${validWeeks(1..16)}\",null,null,\"\",\"\",\"\");\n" +
                "index =0*unitCount+0;\ntable0.activities[index][table0.activities[index].length]=activity;\n" +
                "index =0*unitCount+1;\ntable0.activities[index][table0.activities[index].length]=activity;\n</script>"))

    @Test
    fun cqkj() = assertEquals(setOf("大学物理/5/3-4/二教402/刘老师,陈老师/${weeks(8..15)}"),
        importPage("CQKJ", "<script>var teachers = [{id:1001,name:\"刘老师\",lab:false},{id:1002,name:\"陈老师\",lab:false}];\n" +
                "var actTeacherId = [];\nvar actTeacherName = [];\nfor (var i = 0; i < teachers.length; i++) {\n" +
                "actTeacherId.push(teachers[i].id);\nactTeacherName.push(teachers[i].name);\n}\n" +
                "activity = new TaskActivity(actTeacherId.join(','),actTeacherName.join(','),\"3001(PHY101)\",\"大学物理(PHY101.02)\",\"402\",\"二教402\",\"${validWeeks(8..15)}\",null,null,assistantName,\"\",\"\");\n" +
                "index =4*unitCount+2;\ntable0.activities[index][table0.activities[index].length]=activity;\n" +
                "index =4*unitCount+3;\ntable0.activities[index][table0.activities[index].length]=activity;\n</script>"))

    @Test
    fun gdsyhg() = assertEquals(setOf("有机化学/2/3-4/化工楼101/许老师/${weeks(1..8)}"),
        importPage("GDSYHG", "<head></head><body><pre>[{\"kcmc\":\"有机化学\",\"kcbh\":\"C01\",\"jcdm2\":\"03,04\",\"zcs\":\"1,2,3,4,5,6,7,8\"," +
                "\"xq\":\"2\",\"jxcdmcs\":\"化工楼101\",\"teaxms\":\"许老师\"}]</pre></body>"))
}
