/*
 * Writes the timetable and countdown entries into the device calendar through the calendar content
 * provider, and can remove them again. exportLessons and exportCountDowns turn each item into a
 * year, a zero-based month, a day and clock times, then call insertEvent. insertEvent looks up a
 * calendar id through findCalendarId and adds the event, plus a reminder when one is asked for.
 * insertEvent reads the shared appContext, so an export method must set it before the first
 * insert. Each event carries a description tag that deleteEventsByDescription later matches
 * exactly to delete it, and results are reported by dismissing the loading dialog and posting a
 * toast to the main looper.
 */
package app.crypto

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import app.lesson.dialog.CustomViewDialog
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.room.CountDown
import es.dmoral.toasty.Toasty
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * 日历同步
 */
object CalendarSync {
    /**
     * Set by both export methods and read by insertEvent; reading it before either export has run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var appContext:Context

    /**
     * beforeTime is the reminder lead in minutes and is passed on unchanged, with zero meaning no
     * reminder. The first lesson whose period time cannot be read stops the whole export, and the
     * events inserted before it stay in the calendar.
     */
    fun  exportLessons(context:Context,beforeTime:Int ,loading:CustomViewDialog){
        appContext = context
        // Weeks from this value through weekCount are exported, both inclusive; if it already
        // exceeds weekCount nothing is added and only the success toast shows.
        var currentWeek:Int = CourseWeek.getRemainingWeeks(InitData.lessonStyle.startMonth, InitData.lessonStyle.startDay)
        var endWeek:Int = InitData.lessonStyle.weekCount
        var sdf: SimpleDateFormat = SimpleDateFormat("MM/dd/yyyy")
        // Counts the inserted events; the number is appended to the success toast.
        var addCount:Int = 0
        //一周周的添加
        for (i in currentWeek..endWeek){
            // A null lesson list skips only the current week rather than ending the loop, so every
            // week is visited and nothing is added.
            for (bean in InitData.lessonList ?: continue) {
                if (bean.weeks.contains(i)) {
                    var currentTime: Date = Date()
                    val calendar: Calendar = Calendar.getInstance()
                    calendar.setTime(currentTime)
                    // Moves today to the lesson's weekday in week i by adding a day offset to the
                    // day of month; Calendar is lenient by default, so overflow rolls into later
                    // months. E.g. today the 10th, CourseWeek.dayOfWeek 3, bean.dayOfWeek 5 and i
                    // one week past currentWeek: 10 + 2 + 7 gives the 19th.
                    calendar.set(Calendar.DAY_OF_MONTH, (calendar.get(Calendar.DAY_OF_MONTH) + (bean.dayOfWeek - CourseWeek.dayOfWeek) + (i - currentWeek) * 7))
                    // The round trip keeps the date (with its year, so 29 February stays); month and
                    // day are read back from it, the year is taken from the moved calendar below,
                    // so weeks that run into the next year land there.
                    currentTime = sdf.parse(sdf.format(calendar.getTime()))
                    try {
                        // Each lessonTime entry holds a start line and an end line split by a
                        // newline, each as hours:minutes. The start comes from the first line of
                        // the first period and the end from the second line of the last period, so
                        // periods 1-2 with "08:00\n08:45" and "08:55\n09:40" give 08:00 to 09:40.
                        // A missing period, a missing line or a non-number throws into the catch
                        // below.
                        var startTimes: List<String> = InitData.lessonStyle.lessonTime[bean.start - 1].split("\n")[0].split(":")
                        var endTimes: List<String> = InitData.lessonStyle.lessonTime[bean.end - 1].split("\n")[1].split(":")
                        var startHour: Int = startTimes[0].toInt()
                        var startMinute: Int = startTimes[1].toInt()
                        var endHour: Int = endTimes[0].toInt()
                        var endMinute: Int = endTimes[1].toInt()
                        val currentDateTime: List<String> = sdf.format(currentTime).split("/")
                        // The month is read back as 1-12 and lowered by one because Calendar
                        // months start at zero.
                        insertEvent(calendar.get(Calendar.YEAR), currentDateTime[0].toInt() - 1, currentDateTime[1].toInt(), startHour, startMinute, endHour, endMinute, bean.lessonName, bean.location, beforeTime, "辽大+课表")
                        ++addCount
                    } catch (e: Exception) {
                        // Returning here means the success toast at the end is never shown for a
                        // failed run.
                        loading.dismiss()
                        Handler(Looper.getMainLooper()).post {
                        Toasty.error(context, "请先为第${bean.start}-${bean.end}节设置时间").show()
                        }
                        return
                    }
                }
            }
        }
        // Posted to the main looper so the dialog and the toast are handled on the UI thread,
        // whichever thread runs the export.
        Handler(Looper.getMainLooper()).post {
        loading.dismiss()
        Toasty.success(context, "添加成功，快去日历中看看吧~${addCount}").show()
        }
    }
    //找到日历id
    fun findCalendarId(context: Context):Int{
        //存在日历账户返回日历id
        var calendarId:Int = queryCalendarId(context)
        //不存在则创建一个
        if (calendarId<0){
            // An account is created only when no calendar exists at all. After a successful insert
            // the provider is queried again, so the id returned is that of the first calendar row,
            // not necessarily the new one.
            var id:Long = createCalendarAccount(context)
            calendarId = if (id < 0) -1 else queryCalendarId(context)
        }
        return calendarId
    }

    //查询日历id
    fun queryCalendarId(context: Context):Int{
        // The query has no selection, so any calendar on the device counts; a null cursor is
        // treated the same as finding none.
        val cursor:Cursor = context.contentResolver.query(Uri.parse("content://com.android.calendar/calendars"),null,null,null,null)?: return -1
        cursor.use {
            //存在日历账户
            return  if (it.count > 0){
                //返回第一个日历标识id
                it.moveToFirst()
                it.getInt(it.getColumnIndex(CalendarContract.Calendars._ID))
            }else{//不存在日历账户
                -1
            }
        }
    }

     /**
      * Each countdown with a non-empty time that is not already past becomes a one-hour event in
      * the calendar.
      */
     fun exportCountDowns(context:Context,beforeTime:Int,loading: CustomViewDialog,countDownList:List<CountDown>){
         appContext = context
        CourseWeek.getRemainingWeeks(InitData.lessonStyle.startMonth, InitData.lessonStyle.startDay)
        var sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        var sdf2: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm")
        for (item in countDownList) {
            if (item.time != "") { //时间不为空
                // A negative daysUntil means the date has gone by; such items are skipped without
                // notice.
                if (CourseWeek.daysUntil(item.time) < 0)
                    continue
                // Reformats the "yyyy-MM-dd HH:mm" text with dashes throughout, so one split
                // yields year, month, day, hour and minute. This parse sits outside the try, so
                // unparsable text propagates to the caller without the error toast or the dismiss.
                var currentDateTime: List<String> = sdf2.format(sdf.parse(item.time)).split("-")
                try {
                    // The end is one hour after the start, at the same minute: 14:30 gives 14:30
                    // to 15:30. At 23:xx the hour 24 rolls over to the next day through the
                    // lenient Calendar.
                    insertEvent(currentDateTime[0].toInt(), currentDateTime[1].toInt() - 1, currentDateTime[2].toInt(), currentDateTime[3].toInt(), currentDateTime[4].toInt(), currentDateTime[3].toInt() + 1, currentDateTime[4].toInt(), item.lessonName, item.location, beforeTime, "辽大+倒计时")
                }catch (e:Exception){
                    loading.dismiss()
                    Handler(Looper.getMainLooper()).post {
                    Toasty.error(context,"导出${item.lessonName},${item.location},${currentDateTime},${beforeTime}时出现问题\n${e}").show()
                    }
                    return
                }
            }
        }
         Handler(Looper.getMainLooper()).post {
         loading.dismiss()
         Toasty.success(context,"添加成功，快去日历中看看吧~").show()
         }
    }

    /**
     * 插入日历事件
     */
    @SuppressLint("MissingPermission")
    fun insertEvent(
        year: Int, month: Int, day: Int, startHour: Int, startMinute: Int, endHour: Int, endMinute: Int,
        title: String?, location: String?, beforeTime: Int, description: String?
    ) {
        // The id is looked up for each event, so every insert also runs a calendar query. A -1
        // from findCalendarId is stored as the calendar id unchanged.
        val calId:Int = findCalendarId(appContext)
        val beginTime:Calendar = Calendar.getInstance()
        // month is zero-based, as Calendar expects. Both ends are read in the default time zone,
        // which matches the EVENT_TIMEZONE put below.
        beginTime.set(year, month, day, startHour, startMinute)
        val startMillis:Long = beginTime.getTimeInMillis()
        val endTime:Calendar = Calendar.getInstance()
        endTime.set(year, month, day, endHour, endMinute)
        val endMillis:Long = endTime.getTimeInMillis()
        val event:ContentValues = ContentValues()
        val reminders:ContentValues = ContentValues()
        val tz:TimeZone = TimeZone.getDefault()
        event.put(CalendarContract.Events.DTSTART, startMillis)
        event.put(CalendarContract.Events.DTEND, endMillis)
        event.put(CalendarContract.Events.TITLE, title)
        event.put(CalendarContract.Events.DESCRIPTION, description)
        event.put(CalendarContract.Events.CALENDAR_ID, calId)
        event.put(CalendarContract.Events.EVENT_LOCATION, location)
        event.put(CalendarContract.Events.EVENT_TIMEZONE, tz.getID())
        val uri:Uri? = appContext.contentResolver.insert(CalendarContract.Events.CONTENT_URI, event)
        // The new event's id is the last path segment of the URI returned by the insert. The
        // reminder row is tied to that id and fires as an alert beforeTime minutes before the
        // start.
        if (beforeTime != 0) {
            reminders.put(CalendarContract.Reminders.EVENT_ID, uri?.lastPathSegment)
            reminders.put(CalendarContract.Reminders.MINUTES, beforeTime)
            reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
            appContext.contentResolver.insert(Uri.parse("content://com.android.calendar/reminders"), reminders)
        }
    }
    //根据描述删除对应的日历项
    fun deleteEventsByDescription(context: Context,loading:CustomViewDialog,description: String){
        // Every event on the device is scanned, not only those in this app's calendar, and the
        // description is the only filter. A null cursor just dismisses the dialog, with no toast.
        val cursor:Cursor = context.contentResolver.query(Uri.parse("content://com.android.calendar/events"),null,null,null,null) ?:let{//不存在事件活动
            loading.dismiss()
            return
        }
        cursor.use {
            if (it.count > 0){
                it.moveToFirst()
                while (!it.isAfterLast) {
                    // This is an exact, case-sensitive match. An event with no description yields
                    // null and is kept.
                    if (it.getString(it.getColumnIndex(CalendarContract.Events.DESCRIPTION)) == description){
                        val eventId:Int = it.getInt(it.getColumnIndex(CalendarContract.Events._ID))
                        val uri:Uri = ContentUris.withAppendedId(Uri.parse("content://com.android.calendar/events"),eventId.toLong())
                        // Stops at the first failed delete; events already deleted stay deleted.
                        if(context.contentResolver.delete(uri,null,null) == -1){
                            Handler(Looper.getMainLooper()).post {
                            Toasty.error(context,"删除失败").show()
                            loading.dismiss()
                            }
                            return
                        }
                    }
                    it.moveToNext()
                }
            }
            // Shown even when no event matched.
            Handler(Looper.getMainLooper()).post {
            loading.dismiss()
            Toasty.success(context,"删除成功~").show()
            }
        }
    }

    /**
    创建日历账户
     */
    fun createCalendarAccount(context: Context):Long{
        val tz:TimeZone = TimeZone.getDefault()
        val values:ContentValues = ContentValues().apply {
            put(CalendarContract.Calendars.NAME, "boohee")
            put(CalendarContract.Calendars.ACCOUNT_NAME, "calendar@account.example")
            put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.android.lnuplus")
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "LNUPLUS账户")
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE)
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
            put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, tz.getID())
            put(CalendarContract.Calendars.OWNER_ACCOUNT, "calendar@account.example")
            put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0)
        }
        // Inserting a calendar row needs the sync-adapter form of the URI, so
        // CALLER_IS_SYNCADAPTER is added with the same account name and type as the values. The
        // result is a calendar owned by this account.
        var uri:Uri =  Uri.parse(CalendarContract.Calendars.CONTENT_URI.toString()).buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "calendar@account.example")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "com.android.lnuplus")
            .build()
        val result:Uri? = context.contentResolver.insert(uri,values)
        // Returns the new row id parsed from the result URI, or -1 when the provider returns no
        // URI.
        return if(result==null) -1 else ContentUris.parseId(result)
    }
}
