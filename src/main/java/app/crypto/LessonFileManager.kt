package app.crypto

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.LessonBean
import com.peldevia.lnuplus.model.room.TimetableRepository
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

//课程文件导入导出工具类
object LessonFileManager {
    /**
     * Writes each lesson as a JSON object joined by commas, with no surrounding brackets. Returns
     * true only once the write and close have both succeeded.
     */
    fun exportLessons(uri: Uri?, context: Context): Boolean {
        if (uri == null) return false
        val outputStream = context.contentResolver.openOutputStream(uri)
        val gson = Gson()
        val sb = StringBuilder()
        InitData.lessonList?.forEach { lessonBean ->
            sb.append(gson.toJson(lessonBean))
            sb.append(",")
        }
        try {
            if (outputStream != null) {
                // Drops the trailing comma. With no lessons the builder is empty, so the substring
                // end is -1, the call throws, and the method returns false.
                outputStream.write(sb.toString().substring(0, sb.toString().length - 1).toByteArray())
            }
            outputStream?.close()
            return true
        } catch (e: Exception) {
            runCatching { outputStream?.close() }
        }
        return false
    }

    fun exportCalendar(uri: Uri?, context: Context): Boolean {
        if (uri == null) return false
        val outputStream = context.contentResolver.openOutputStream(uri)
        // The current week number is the first week exported. Earlier weeks of the semester are
        // never written.
        val thisWeek = CourseWeek.getRemainingWeeks(
            InitData.lessonStyle.startMonth,
            InitData.lessonStyle.startDay
        )
        // Month and day are read from the first two fields of this format. The year is appended
        // separately from the lesson day's own calendar, so dates that roll past December fall in
        // the next year.
        val simpleDateFormat = SimpleDateFormat("MM/dd/yyyy")
        val icsStr = StringBuilder()
        icsStr.append("BEGIN:VCALENDAR\n")
        icsStr.append("PRODID:-//Microsoft Corporation//Outlook 11.0 MIMEDIR//EN\n")
        icsStr.append("VERSION:2.0\n")
        // The range is inclusive at both ends. It is empty when the current week is past
        // weekCount, and then only the calendar header and footer are written.
        for (weekIndex in thisWeek..InitData.lessonStyle.weekCount) {
            InitData.lessonList?.forEach { lessonBean ->
                if (lessonBean.weeks.contains(weekIndex)) {
                    val calendar = Calendar.getInstance()
                    calendar.time = Date()
                    //从今天移到该课程在第weekIndex周对应的那一天
                    calendar.set(
                        Calendar.DAY_OF_MONTH,
                        calendar[Calendar.DAY_OF_MONTH] + lessonBean.dayOfWeek - CourseWeek.dayOfWeek + (weekIndex - thisWeek) * 7
                    )
                    // The format and parse round trip drops the time of day, leaving the date (with
                    // its year, so 29 February stays). Only month and day are read back.
                    val date = simpleDateFormat.parse(simpleDateFormat.format(calendar.time))
                    // An entry whose time string is malformed or whose index is out of range is
                    // skipped. The rest of the export carries on.
                    try {
                        // 起始时间和结束时间的格式处理
                        val timeStart =
                            InitData.lessonStyle.lessonTime[lessonBean.start - 1].split("\n")[0].split(
                                ":"
                            )
                        // Each lessonTime entry holds the start time before the newline and the
                        // end time after it. Start comes from the first period's entry and end
                        // from the last period's entry.
                        val timeEnd =
                            InitData.lessonStyle.lessonTime[lessonBean.end - 1].split("\n")[1].split(":")
                        var startHour = timeStart[0]
                        var startMinute = timeStart[1]
                        var endHour = timeEnd[0]
                        var endMinute = timeEnd[1]
                        //补全为四位数，补0
                        if (startHour.toInt() < 10) startHour = "0" + timeStart[0].toInt()
                        if (startMinute.toInt() < 10) startMinute = "0" + timeStart[1].toInt()
                        if (endHour.toInt() < 10) endHour = "0" + timeEnd[0].toInt()
                        if (endMinute.toInt() < 10) endMinute = "0" + timeEnd[1].toInt()
                        icsStr.append("BEGIN:VEVENT\n")
                        icsStr.append("DTSTART:")
                        icsStr.append(calendar[Calendar.YEAR])
                        icsStr.append(simpleDateFormat.format(date).split("/")[0]) //月
                        icsStr.append(simpleDateFormat.format(date).split("/")[1]) //日
                        icsStr.append("T")
                        icsStr.append(startHour)
                        icsStr.append(startMinute)
                        icsStr.append("00\n")
                        icsStr.append("DTEND:")
                        icsStr.append(calendar[Calendar.YEAR])
                        icsStr.append(simpleDateFormat.format(date).split("/")[0]) //月
                        icsStr.append(simpleDateFormat.format(date).split("/")[1]) //日
                        icsStr.append("T")
                        icsStr.append(endHour)
                        icsStr.append(endMinute)
                        icsStr.append("00\n")
                        icsStr.append("LOCATION:")
                        // The LOCATION field holds the teacher and the room, separated by a space.
                        icsStr.append(lessonBean.teacher + " " + lessonBean.location + "\n")
                        icsStr.append("DESCRIPTION:")
                        icsStr.append("第" + lessonBean.start + "节-第" + lessonBean.end + "节\n")
                        icsStr.append("SUMMARY:")
                        icsStr.append(lessonBean.lessonName + "\n")
                        icsStr.append("END:VEVENT\n")
                    } catch (e: Exception) {
                    }
                }
            }
        }
        icsStr.append("END:VCALENDAR\n")
        return try {
            outputStream?.write(icsStr.toString().toByteArray())
            outputStream?.close()
            true
        } catch (e: Exception) {
            runCatching { outputStream?.close() }
            false
        }
    }

    /**
     * Return codes: 0 means no uri, 1 means the file name lacks "json", 2 means imported and saved, 3
     * means a read or parse failure.
     */
    fun importLessons(uri: Uri?, context: Context): Int {
        if (uri == null) {
            return 0
        }
        // A document uri's path carries no file name, so the name comes from its provider; a file
        // uri has none and its path is used. The check only looks for "json" anywhere in it. The
        // file content is not checked at this point.
        val filePath = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.path
        if (filePath!!.contains("json")) {
            //判断文件格式
            try {
                // List.toString() joins the lines as "[l1, l2]". That supplies the array brackets
                // missing from the exportLessons output, so its files parse back.
                val lines = context.contentResolver.openInputStream(uri)!!.bufferedReader().readLines()
                val gson = Gson()
                InitData.lessonList = gson.fromJson<List<LessonBean>>(
                    lines.toString(), LessonListType().type
                ) as ArrayList<LessonBean> //Gson的泛型类使用
                // The lesson list is replaced before saving. If saving throws, the in-memory list
                // stays replaced, yet the method still returns 3.
                CourseSaver.save(TimetableRepository(context))  //保存
                return 2
            } catch (e: Exception) {
                return 3 //格式异常
            }
        } else return 1  //非json文件
    }

    fun exportLessonJson(context: Context) {
        try {
            val displayList = File(
                context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/today_lesson.json"
            )
            val lessonList =
                File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/all_lesson.json")
            val lessonListText = FileOutputStream(lessonList)
            val displayListText = FileOutputStream(displayList)
            val gson = Gson()
            val listStr = StringBuilder()
            val displayStr = StringBuilder()
            listStr.append("{\"lessonList\":[")
            displayStr.append("{\"lessonList\":[")
            InitData.lessonList?.forEach { lessonBean ->
                listStr.append(gson.toJson(lessonBean))
                listStr.append(",")
                // Today's file keeps only lessons on today's weekday whose weeks include the
                // current week.
                if (lessonBean.dayOfWeek == CourseWeek.dayOfWeek && lessonBean.weeks.contains(
                        CourseWeek.getRemainingWeeks(
                            InitData.lessonStyle.startMonth,
                            InitData.lessonStyle.startDay
                        )
                    )
                ) {
                    displayStr.append(gson.toJson(lessonBean))
                    displayStr.append(",")
                }
            }
            // 去掉末尾多余的逗号，空列表时保留"["
            if (listStr.endsWith(',')) listStr.deleteCharAt(listStr.length - 1)
            listStr.append("]}")
            if (displayStr.endsWith(',')) displayStr.deleteCharAt(displayStr.length - 1)
            displayStr.append("]}")
            lessonListText.write(listStr.toString().toByteArray())
            displayListText.write(displayStr.toString().toByteArray())
            lessonListText.close()
            displayListText.close()
        } catch (ignored: Exception) {
        }
    }

    //Gson泛型
    class LessonListType : TypeToken<List<LessonBean>>()
}
