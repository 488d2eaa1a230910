/*
 * Holds a replaceable clock, reads calendar fields from it, and turns timetable text into plain
 * values. Most methods parse week descriptions: they split on commas and "-", walk each range from
 * start to end, and keep every week or only odd or even ones. They append each week with a
 * trailing comma and cut the last character at the end. The shared pattern means a range that
 * yields no weeks leaves an empty buffer, and cutting its last character throws
 * StringIndexOutOfBoundsException. A non-numeric range bound throws NumberFormatException. Other
 * methods parse section ranges and whole schedule strings, count teaching weeks since a start
 * date, count days to a timestamp, and map Chinese weekday and big-section names to numbers.
 */
package app.crypto

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

// 周工具
object CourseWeek {
    /**
     * 当前时间（毫秒）的来源。Every date field below reads it afresh at each use, so a
     * long-running process reports the current time.
     */
    var clock: () -> Long = { System.currentTimeMillis() }
    /**
     * Each read builds a new Calendar at the clock's time in the default time zone and locale, so
     * callers may mutate it freely. Two field reads in one expression can straddle a second or day
     * boundary, because each field below reads its own instance.
     */
    private val calendar: Calendar
        get() = Calendar.getInstance().apply { timeInMillis = clock() } // 获取日历实例
    private val readlly_year: Int get() = calendar.get(Calendar.YEAR) // 获取年份
    private val readlly_month: Int get() = calendar.get(Calendar.MONTH) + 1 // 获取月份（从0开始，所以要+1）
    private val readlly_day: Int get() = calendar.get(Calendar.DAY_OF_MONTH) // 获取日
    /**
     * Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. dayOfWeek remaps it so Monday = 1
     * and Sunday = 7, matching chineseWeekdayToInt.
     */
    private val readlly_dayOfWeek: Int get() = calendar.get(Calendar.DAY_OF_WEEK) // 获取星期几
    /**
     * The week number follows the default locale's first day of week and minimal-days rule, so the
     * last days of December can report week 1. getRemainingWeeks handles that case.
     */
    private val readlly_weekOfYear: Int get() = calendar.get(Calendar.WEEK_OF_YEAR) // 获取一年中的第几周
    private val readlly_hour: Int get() = calendar.get(Calendar.HOUR_OF_DAY) // 获取小时（24小时制）
    private val readlly_minute: Int get() = calendar.get(Calendar.MINUTE) // 获取分钟
    private val readlly_second: Int get() = calendar.get(Calendar.SECOND) // 获取秒
    private val readlly_millisecond: Int get() = calendar.get(Calendar.MILLISECOND) // 获取毫秒

    // 获取现在是几号
    val dayOfMonth: Int
        get() = readlly_day
    
    // 获取现在的小时(24小时)
    val hourOfDay: Int
        get() = readlly_hour
    
    // 获取现在的分钟
    val minute: Int
        get() = readlly_minute
    
    // 获取现在的月份
    val month: Int
        get() = readlly_month
    
    // 获取现在的秒
    val second: Int
        get() = readlly_second
    
    // 获取今天是周几 这里特殊处理为从周一到周日
    val dayOfWeek: Int
        get() = if (readlly_dayOfWeek==1) 7 else readlly_dayOfWeek-1
    
    // 获取现在是哪一年
    val year: Int
        get() = readlly_year

    // A new lesson's id: the current time, each field after the year in two digits, so different
    // times give different text: month 1 day 12 is "0112" and month 11 day 2 "1102".
    val timeId: String
        get() = String.format("%d%02d%02d%02d%02d%02d", year, month, dayOfMonth, hourOfDay, minute, second)
    
    // 输入标准[1-16节]
    fun expandOddEvenWeeks(s: String): String {
        // 分割周次信息并去除特定字符
        val processedWeeks = s
            .replace(Regex("""\[(.*)节"""), "")
            .replace("]", "")
        
        // 处理特殊的周次描述，如"(双周)"，并根据"-"分割字符串
        val weeksSplit = processedWeeks
            .replace(Regex("""\((.*)\)"""), "")
            .split("-")
        
        // Trace for "3-9(单周)[1-2节]": the greedy bracket regex removes "[1-2节" and the "]" removal
        // leaves "3-9(单周)". Dropping the parentheses and splitting gives ["3", "9"], and the odd
        // branch yields "3,5,7,9". In the fall-through branch only the parentheses are removed, so
        // "1-16" comes back unexpanded.
        var result = ""
        
        // 判断周次描述类型并进行相应处理
        when {
            // The test runs on text that still holds the parenthesised marker, while weeksSplit
            // has already lost it.
            processedWeeks.contains("单周") -> {
                // 单周处理
                if (weeksSplit.size == 1) {
                    // A lone week is returned without a parity check, so "4(单周)" gives "4".
                    return weeksSplit[0]  // 直接返回单一周
                }
                
                // 分割后循环到最大周数，得到字符串形式的班级周
                var start = weeksSplit[0].toInt()
                val end = weeksSplit[1].toInt()
                while (start <= end) {
                    if (start % 2 != 0) {
                        result += "$start,"  // 添加单周
                    }
                    start++
                }
                // A range with no odd week, such as "4-4(单周)", leaves result empty, and this cut
                // then throws.
                return result.substring(0, result.length - 1)  // 去除末尾逗号
            }
            // Same as the odd branch but keeps even weeks. "2-7(双周)" gives "2,4,6".
            processedWeeks.contains("双周") -> {
                // 双周处理
                if (weeksSplit.size == 1) {
                    return weeksSplit[0]  // 直接返回单一周
                }
                
                // 分割后循环到最大周数，得到字符串形式的班级周
                var start = weeksSplit[0].toInt()
                val end = weeksSplit[1].toInt()
                while (start <= end) {
                    if (start % 2 == 0) {
                        result += "$start,"  // 添加双周
                    }
                    start++
                }
                return result.substring(0, result.length - 1)  // 去除末尾逗号
            }
            else -> {
                // 处理非单双周的情况
                return processedWeeks.replace(Regex("""\((.*)\)"""), "")
            }
        }
    }
    
    // 获取周-周 从1周开始
    fun parseWeekNumbers(s: String): String {
        // Trace for "1-5(单),8": after "周数：" and "周" are removed, the parts are "1-5(单)" and "8".
        // The first splits into "1" and "5(单)" and gives 1, 3, 5. The whole result is "1,3,5,8".
        // Empty input gives the single part "", so result is "," and the method returns "".
        var result = ""
        // 预处理字符串：移除"周数："和"周"字符
        val weeks = s
            .replace("周数：", "")
            .replace("周", "")
            .split(",")  // 按逗号分割
        
        for (week in weeks) {
            val weekRange = week.split("-")  // 按'-'分割
            // A part without "-" is copied verbatim, marker text included.
            if (weekRange.size == 1) {
                result += "${weekRange[0]},"  // 单周
                continue
            }
            
            // 判断范围内的周数是否为双周或单周，并相应处理
            when {
                // "双" is tested before "单", so a part holding both characters is treated as even
                // weeks.
                week.contains("双") -> {
                    // 处理双周
                    var start = weekRange[0].toInt()
                    // Only the exact text "(双)" is stripped. Any other suffix makes toInt throw.
                    val end = weekRange[1].replace("(双)", "").toInt()
                    while (start <= end) {
                        if (start % 2 == 0) {
                            result += "$start,"  // 添加双周
                        }
                        start++
                    }
                }
                week.contains("单") -> {
                    // 处理单周
                    var start = weekRange[0].toInt()
                    val end = weekRange[1].replace("(单)", "").toInt()
                    while (start <= end) {
                        if (start % 2 != 0) {
                            result += "$start,"  // 添加单周
                        }
                        start++
                    }
                }
                else -> {
                    // 处理普通周范围
                    var start = weekRange[0].toInt()
                    // A plain range keeps every week. "10-12" adds 10, 11 and 12.
                    val end = weekRange[1].toInt()
                    while (start <= end) {
                        result += "$start,"  // 添加周
                        start++
                    }
                }
            }
        }
        // 去除末尾逗号
        return result.substring(0, result.length - 1)
    }
    
    // 解析用花括号包裹、以"-"分割的周次信息
    fun parseLessonWeeks(time: String): String {
        // 提取周次信息部分，去除多余的字符
        var timeStr = "周(.*)\\{".toRegex().replace(time, "")
        // The greedy regex removes everything from the first "周" through the last "{", and this
        // line drops "}". For a string such as "周一第1,2节{第1-16周|双周}", that leaves "第1-16周|双周".
        timeStr = timeStr.replace("}", "")
        
        // The branches expect one leading and one trailing character around the range. The else
        // branch trims both, so "第1-16周" becomes "1-16" unexpanded.
        return when {
            timeStr.contains("双周") -> {
                // 处理双周
                var xStart: Int
                // The first character is dropped, the text before "|" is kept, and it is split on
                // "-". "1-16周|双周" gives ["1", "16周"].
                val list = timeStr.substring(1, timeStr.length).split("|")[0].split("-")  // 分割字符串获取开始和结束周
                var weekList = ""
                
                xStart = list[0].toInt()
                // The last character of the end bound is dropped, so "16周" becomes 16 and the loop
                // yields 2, 4, … 16.
                val xEnd = list[1].substring(0, list[1].length - 1).toInt()  // 去除最后一个字符
                
                // 循环查找双周并添加到结果中
                while (xStart <= xEnd) {
                    if (xStart % 2 == 0) {
                        weekList += "$xStart,"  // 添加双周
                    }
                    xStart++
                }
                weekList.substring(0, weekList.length - 1)  // 去除末尾的逗号
            }
            timeStr.contains("单周") -> {
                // 处理单周
                var xStart: Int
                // Same parsing as the even branch, keeping odd weeks instead.
                val list = timeStr.substring(1, timeStr.length).split("|")[0].split("-")  // 分割字符串获取开始和结束周
                var weekList = ""
                
                xStart = list[0].toInt()
                val xEnd = list[1].substring(0, list[1].length - 1).toInt()  // 去除最后一个字符
                
                // 循环查找单周并添加到结果中
                while (xStart <= xEnd) {
                    if (xStart % 2 != 0) {
                        weekList += "$xStart,"  // 添加单周
                    }
                    xStart++
                }
                weekList.substring(0, weekList.length - 1)  // 去除末尾的逗号
            }
            else -> {
                // 处理非单双周的情况
                timeStr.substring(1, timeStr.length - 1)
            }
        }
    }

    // 解析节次范围
    fun parseSectionRange(time: String): List<Int> {
        // 只保留"(第x-y节)"部分，再去除其中的"(第"和"节)"
        var processedTime = time.replace("\\(第(.*)节\\)".toRegex().replace(time, ""), "")
        processedTime = processedTime.replace("(第", "").replace("节)", "")
        
        // 按"-"分割并将结果转换为整数
        val startSection = processedTime.split("-")[0].toInt()
        // Without a "-", index 1 throws IndexOutOfBoundsException. A bound that is not a number
        // throws NumberFormatException.
        val endSection = processedTime.split("-")[1].toInt()
        
        return arrayListOf(startSection, endSection)  // 返回开始和结束节次
    }

    // 处理周 标准[1-16]
    fun expandParityWeeks(weeks: String): String {
        // Trace for "1-16周(双)": the string becomes "1-16(双)", then "1-16", giving 2, 4, … 16.
        // Without a parity character the string is returned with "周" removed and unexpanded, for
        // example "1-16".
        var removeWeek = weeks.replace("周", "")  // 去除"周"字符
        
        return when {
            removeWeek.contains("双") -> {
                // 处理双周
                removeWeek = removeWeek.replace("(双)", "")  // 去除双字
                var start = removeWeek.split("-")[0].toInt()
                val end = removeWeek.split("-")[1].toInt()
                var result = ""
                
                // 循环查找并添加双周
                while (start <= end) {
                    if (start % 2 == 0) {
                        result += "$start,"  // 添加双周
                    }
                    start++
                }
                result.substring(0, result.length - 1)  // 去除末尾的逗号
            }
            removeWeek.contains("单") -> {
                // 处理单周
                removeWeek = removeWeek.replace("(单)", "")  // 去除单字
                var start = removeWeek.split("-")[0].toInt()
                val end = removeWeek.split("-")[1].toInt()
                var result = ""
                
                // 循环查找并添加单周
                while (start <= end) {
                    if (start % 2 != 0) {
                        result += "$start,"  // 添加单周
                    }
                    start++
                }
                result.substring(0, result.length - 1)  // 去除末尾的逗号
            }
            else -> {
                // 处理普通周
                removeWeek
            }
        }
    }

    /**
     * 处理课表上课时间字符串
     * @param time 课程安排时间字符串
     * @return 解析后的课程安排列表：
     *          上课地点, 上课周, 星期, 开始节, 结束节
     */
    fun parseCourseSchedule(time: String): List<List<String>>? {
        // 按空格分割时间字符串
        val list = time.split(" ")
        
        // 如果列表长度不是6的倍数，返回null
        if (list.size % 6 != 0) {
            // Splitting on single spaces, every record takes exactly six tokens, so an empty
            // string (one token) also returns null.
            return null
        }
        
        // 初始化结果列表
        val result = mutableListOf<List<String>>()
        // i is the record count. Each record reads tokens 0, 1, 3 and 5 of its group and skips
        // tokens 2 and 4.
        val i = list.size / 6  // 计算解析后的课程安排的数量
        
        var global = 0  // 全局索引
        var single = 0  // 单个课程安排的索引
        
        // 遍历解析后的课程安排
        while (single < i) {
            // 初始化当前课程安排的列表
            val listSingle = mutableListOf<String>()
            
            // 去除<上课地点：和>
            listSingle.add(list[global].replace("上课地点：", ""))
            
            // 处理上课周
            var str: String
            // week is rebuilt per record from the comma-separated parts of token 1, so parts such
            // as "1-8,10-16之双" merge into one list.
            var week = ""  // 初始化上课周字符串
            
            // 去除上课周字符串中的特定字符
            str = list[global + 1].replace("上课时间：第", "").replace("上课时间：", "").replace("周", "")
            
            // 分割上课周字符串，并按逗号分割
            val numbers = str.split(",")
            for (number in numbers) {
                when {
                    number.contains("双") -> {
                        // 处理双周的情况
                        val s = number.replace("之双", "").split("-")
                        
                        // A lone number is kept as-is in every branch, with no parity check.
                        if (s.size == 1) {
                            week += "${s[0]},"  // 只有一个数字的情况
                            continue
                        }
                        
                        var getWeek = s[0].toInt()  // 开始周
                        val weekMax = s[1].toInt()  // 结束周
                        
                        // 循环生成双周周次
                        while (getWeek <= weekMax) {
                            if (getWeek % 2 == 0) {
                                week += "${getWeek},"  // 添加到字符串中
                            }
                            getWeek++
                        }
                    }
                    number.contains("单") -> {
                        // 处理单周的情况
                        val s = number.replace("之单", "").split("-")
                        
                        if (s.size == 1) {
                            week += "${s[0]},"  // 只有一个数字的情况
                            continue
                        }
                        
                        var getWeek = s[0].toInt()  // 开始周
                        val weekMax = s[1].toInt()  // 结束周
                        
                        // 循环生成单周周次
                        while (getWeek <= weekMax) {
                            if (getWeek % 2 != 0) {
                                week += "${getWeek},"  // 添加到字符串中
                            }
                            getWeek++
                        }
                    }
                    else -> {
                        // 处理普通周次的情况
                        val s = number.split("-")
                        
                        if (s.size == 1) {
                            week += "${s[0]},"  // 只有一个数字的情况
                            continue
                        }
                        
                        var getWeek = s[0].toInt()  // 开始周
                        val weekMax = s[1].toInt()  // 结束周
                        
                        // 循环生成周次
                        while (getWeek <= weekMax) {
                            week += "${getWeek},"  // 添加到字符串中
                            getWeek++
                        }
                    }
                }
            }
            
            // 添加到当前课程安排的列表中并去除尾部逗号
            listSingle.add(week.substring(0, week.length - 1))
            
            // 添加星期
            listSingle.add(list[global + 3])
            // global now points at the sixth token, which holds the sections such as "1-2节". The
            // later += 1 moves global to the next record's first token.
            global += 5
            
            // 处理节数
            val jie = list[global].replace("节", "").split("-")
            // Start and end stay strings. A section token without "-" makes jie[1] throw.
            listSingle.add(jie[0])
            listSingle.add(jie[1])
            global += 1
            
            // 将当前课程安排添加到结果列表中
            result.add(listSingle)
            
            single++
        }
        
        return result
    }

    /**
     * 输入月份和日期，计算该日期所在周到本周经过的周数（从1开始）
     * @param nowMonth 月份
     * @param nowDay 日期
     * @return 周数，不大于0时返回1
     */
    fun getRemainingWeeks(nowMonth: Int, nowDay: Int): Int {
        // 初始化日历
        val cal = calendar
        
        // 秋季学期：9月及以后（月份从0开始，9月为8）
        if (nowMonth >= 8) {
            // nowMonth is used as a 0-based Calendar month (8 is September), unlike the 1-based
            // month property. The year stays the current one, and an out-of-range day rolls into
            // the next month because Calendar is lenient by default.
            cal.set(Calendar.MONTH, nowMonth)
            cal.set(Calendar.DAY_OF_MONTH, nowDay)
            // Seen in January or February, the autumn term started in the previous year, whose
            // weeks are added to this year's week number. So are this year's weeks in the last
            // days of December that already count as week 1 of the next year.
            var yearWeeks = 0
            // readlly_month is 1-based, so this is January or February. The year is moved back
            // before the week of the start date is read.
            if (readlly_month <= 2) {
                cal.add(Calendar.YEAR, -1)
                yearWeeks = cal.getActualMaximum(Calendar.WEEK_OF_YEAR)
            } else if (readlly_weekOfYear == 1) {
                yearWeeks = cal.getActualMaximum(Calendar.WEEK_OF_YEAR)
            }
            
            var weekOfIndex = cal.get(Calendar.WEEK_OF_YEAR)
            // A start date on Sunday counts with the week before it, and today being Sunday counts
            // the same way. Both adjustments keep a week running Monday to Sunday even when the
            // locale starts weeks on Sunday.
            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                weekOfIndex--
            }
            
            if (readlly_dayOfWeek == Calendar.SUNDAY) {
                weekOfIndex++
            }
            
            // If the start date falls in week 36 and today is in week 40, the result is 40 − 36 +
            // 1 = 5. In January, with a 52-week previous year and today in week 3, it is 3 + 52 −
            // 36 + 1 = 20.
            val remainingWeeks = readlly_weekOfYear + yearWeeks - weekOfIndex + 1
            if (remainingWeeks > 0) {
                return remainingWeeks
            }
        } else {
            // 其余月份
            cal.set(Calendar.MONTH, nowMonth)
            cal.set(Calendar.DAY_OF_MONTH, nowDay)
            
            var weekOfIndex = cal.get(Calendar.WEEK_OF_YEAR)
            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                weekOfIndex--
            }
            
            if (readlly_dayOfWeek == Calendar.SUNDAY) {
                weekOfIndex++
            }
            
            // There is no year wrap here, so the start date and today must fall in the same
            // week-numbered year. A start date after today gives a non-positive value, and the
            // method returns 1.
            val remainingWeeks = readlly_weekOfYear - weekOfIndex + 1
            if (remainingWeeks > 0) {
                return remainingWeeks
            }
        }
        
        // 默认返回1
        return 1
    }

    /**
     * 输入时间，距离今日天数
     * @param time 要计算的日期
     * @return 天数差
     */
    fun daysUntil(time: String): Int {
        // 如果输入为空，返回0
        if (time == "") {
            // Only the exact empty string short-cuts. Blank or malformed text reaches the parser.
            return 0
        }
        
        // 创建日期格式化器
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
        
        // 构造当前日期和时间
        val nowTime = "$readlly_year-$readlly_month-$readlly_day $readlly_hour:$readlly_minute"
        var nowDate: Date? = null
        
        // 解析当前日期和输入的日期
        val targetDate: Date? = try {
            nowDate = sdf.parse(nowTime)
            sdf.parse(time)
        } catch (e: ParseException) {
            // After a ParseException the trace is printed and targetDate is null, so the !! below
            // throws NullPointerException.
            e.printStackTrace()
            null
        }
        
        // 计算时间差(毫秒)
        val startTime = nowDate!!.time
        // The parse uses the default time zone, and a day is taken as a fixed 24 hours.
        val diff = targetDate!!.time - startTime
        
        // 计算天数差(舍去余数)
        return (diff / (60 * 60 * 1000 * 24)).toInt()
    }

    /**
     * 获取大节index
     */
    fun parseBigSectionIndex(jie: String): Int {
        // 按大节名称返回对应的大节索引，无法识别时为1
        return when (jie) {
            "第二大节" -> 2
            "第三大节" -> 3
            "第四大节" -> 4
            "第五大节" -> 5
            else -> 1
        }
    }

    /**
     * 获取所有上课周
     * @param s 周次字符串
     * @return 所有上课周次的逗号分隔字符串
     */
    // 1,2,3,4,5,6,7,8
    fun expandWeekRanges(s: String): String {
        // Ranges are expanded without a parity filter. "1-3,5周" becomes "1,2,3,5", in input order
        // with no sorting or de-duplication. Empty input returns "".
        var i: Int
        var str = s.replace("周", "")
        val list = str.split(",")
        str = ""
        for (aList in list) {
            // 直接添加
            if (aList.split("-").size < 2) {
                // A part without "-" is copied verbatim.
                str += "$aList,"
                continue
            }
            // 添加区间的
            var start = aList.split("-")[0].toInt()
            i = aList.split("-")[1].toInt()
            while (start <= i) {
                str += "$start,"
                start++
            }
        }
        return str.substring(0, str.length - 1)
    }

    /**
     * 获取所有上课周
     * @param weeksHtml 周次字符串
     * @return 所有上课周次的逗号分隔字符串
     */
    fun expandWeeksHtml(weeksHtml: String): String {
        // Only the exact text "(周)" is removed before splitting on commas.
        var i: Int
        var str = ""
        val results = weeksHtml.replace("(周)", "").split(",")
        for (item in results) {
            val range = item.split("-")
            // A lone week keeps any suffix, so "5(单周)" is copied unchanged.
            if (range.size == 1) {
                str += "${range[0]},"
                continue
            }
            when {
                // "单" is checked before "双" here, the reverse of the order in the other parsers.
                // For "1-9(单周)" the end bound drops "(单周)" and the result is 1, 3, 5, 7, 9.
                item.contains("单") -> {
                    var start = range[0].toInt()
                    i = range[1].replace("(单周)", "").toInt()
                    while (start <= i) {
                        if (start % 2 != 0) {
                            str += "$start,"
                        }
                        start++
                    }
                }
                item.contains("双") -> {
                    var start = range[0].toInt()
                    i = range[1].replace("(双周)", "").toInt()
                    while (start <= i) {
                        if (start % 2 == 0) {
                            str += "$start,"
                        }
                        start++
                    }
                }
                else -> {
                    var start = range[0].toInt()
                    i = range[1].toInt()
                    while (start <= i) {
                        str += "$start,"
                        start++
                    }
                }
            }
        }
        return str.substring(0, str.length - 1)
    }


    // 将中文的星期几转换为数字，周日为7，无法识别时为1
    fun chineseWeekdayToInt(day: String): Int {
        // "星期三" and "周三" both become "三" and map to 3. Both "日" and "七" map to 7, so Sunday is 7.
        val str = day.replace("周", "").replace("星期", "")
        // Numbers above seven up to twelve are also mapped. Any other text, including an empty
        // string, falls back to 1, the same as Monday.
        return when (str) {
            "一" -> 1
            "二" -> 2
            "三" -> 3
            "四" -> 4
            "五" -> 5
            "六" -> 6
            "日", "七" -> 7
            "八" -> 8
            "九" -> 9
            "十" -> 10
            "十一" -> 11
            "十二" -> 12
            else -> 1
        }
    }

    // 将预设的周次名称展开为周次字符串
    fun expandPresetWeekAlias(weeks: String): String {
        // Only the exact alias strings are recognised. "全周上课" yields the range "1-16", which the
        // range-expanding parsers can still expand.
        return when (weeks) {
            "全周上课" -> "1-16"
            "单周上课" -> "1,3,5,7,9,11,13,15"
            "双周上课" -> "2,4,6,8,10,12,14,16"
            else -> weeks
        }
    }

// 5,6,7,8,14,15,16,1,2  或者   2-5,6,7,8,14,15,16,1 或者 2-5单,6-9双 转 换 为 2，3，4，5，6.。。。以逗号为分割的一个字符串
    fun expandWeekString(weeksString: String): String {
        // Spaces and "周" are removed before splitting. Tracing "2-5单,6-9双,1" gives "3,5,6,8,1", in
        // input order with no sorting.
        val result = StringBuilder()
        val weeks = weeksString.replace(" ", "").replace("周", "").split(",")
        for (s in weeks) {
            // Parity markers are read only on ranges. A lone "5单" is appended with its marker
            // kept.
            if (s.contains("-")) {
                if (s.contains("单")) {
                    val r = s.replace("单", "").split("-")
                    var start = r[0].toInt()
                    val end = r[1].toInt()
                    while (start <= end) {
                        if (start % 2 != 0) {
                            result.append(start).append(",")
                        }
                        start++
                    }
                } else if (s.contains("双")) {
                    val r = s.replace("双", "").split("-")
                    var start = r[0].toInt()
                    val end = r[1].toInt()
                    while (start <= end) {
                        if (start % 2 == 0) {
                            result.append(start).append(",")
                        }
                        start++
                    }
                } else {
                    // "双" is already excluded in this branch, so that replace has no effect here.
                    val r = s.replace("双", "").split("-")
                    var start = r[0].toInt()
                    val end = r[1].toInt()
                    while (start <= end) {
                        result.append(start).append(",")
                        start++
                    }
                }
            } else {
                result.append(s).append(",")
            }
        }
        // Empty input yields the single part "", so the builder holds "," and the method returns
        // "".
        return result.toString().substring(0, result.length - 1)
    }

    /**
     * For 1–7 this reverses chineseWeekdayToInt, with 7 giving "日". Any other number gives an
     * empty string.
     */
    fun toChineseDigit(i: Int): String {
        return when (i) {
            1 -> "一"
            2 -> "二"
            3 -> "三"
            4 -> "四"
            5 -> "五"
            6 -> "六"
            7 -> "日"
            else -> ""
        }
    }
}
