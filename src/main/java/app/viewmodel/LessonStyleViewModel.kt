/*
 * Loads every timetable-style setting from shared preferences once, in init, into a single
 * LessonStyle and hands it out through LiveData. One editor is kept for the view model's whole
 * life. markFirstStartDone and resetSettings only stage changes on it, and onCleared applies them.
 * A reset therefore leaves the LessonStyle already built unchanged, and only a new instance sees
 * the stored values.
 */
package app.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.base.AppViewModel
import com.peldevia.lnuplus.model.LessonStyle
import com.peldevia.lnuplus.model.room.Lesson
import com.peldevia.lnuplus.model.room.TimetableRepository
import app.crypto.CourseWeek

/**
 * @Description 课表样式view的viewmodel
 */

class LessonStyleViewModel(application: Application) : AppViewModel(application) {

    private val repository = TimetableRepository(application)
    private val preferences = application.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
    private val lessonStyle: LessonStyle
    private val editor = preferences.edit()

    init {
        //加载课表样式
        val weekCount = preferences.getInt("weeks_count", 30)
        // The default 175 is used only until AccountViewModel.setEveryDayCount has stored 200 or
        // 400.
        val height = preferences.getInt("height", 175)
        val fontSize = preferences.getInt("text_size", 10)
        val fontColor = preferences.getString("text_color", "#FFFFFF")!!
        val showWeekend = preferences.getBoolean("show_weekend", true)
        val widthDistant = preferences.getInt("width_distance", 5)//宽度间距
        val heightDistant = preferences.getInt("height_distance", 10)//高度间距
        val everyDayCount = preferences.getInt("every_day_count", 10)
        val radius = preferences.getInt("radius", 30)
        val showTeacher = preferences.getBoolean("show_teacher", true)
        val padding = preferences.getInt("padding", 5)
        val alpha = preferences.getInt("alpha", 200)
        val showTime = preferences.getBoolean("show_time", true)
        val showTimeCount = preferences.getBoolean("show_time_count", true)
        val timeTextSize = preferences.getInt("time_text_size", 10)
        // The default holds ten "start\nend" pairs separated by "|", which matches the default
        // every_day_count of 10.
        val time = preferences.getString("lesson_time", "8:00\n8:50|9:00\n9:50|10:10\n11:00|11:10\n12:00|13:30\n14:20|14:30\n15:20|15:40\n16:30|16:40\n17:30|18:00\n18:50|19:00\n19:50")!!
        // Splitting on "|" gives one "start\nend" string per lesson. For the default the result
        // has ten items, the first being "8:00\n8:50".
        val lessonTimes = time.split("|") as ArrayList<String>
        val dateColor = preferences.getString("date_color", "#D81B60")!!
        val dateAndTimeTextColor = preferences.getString("date_and_time_text_color", "#FFFFFF")!!
        val showNotInThisWeek = preferences.getBoolean("show_not_in_this_week", true)
        // When start_month is unset, a CourseWeek.month of 8 or lower gives 2 and a higher month
        // gives 8.
        val startMonth = preferences.getInt("start_month", if (CourseWeek.month <= 8) 2 else 8)
        val startDay = preferences.getInt("start_day", 2)
        val detailShowNotInThisWeek = preferences.getBoolean("detail_show_not_in_this_week", true)
        val sundayFirst = preferences.getBoolean("sunday_first", false)
        val calenderMode = preferences.getBoolean("calender_mode", false)
        val textLeft = preferences.getBoolean("text_left", true)
        val nextDay = preferences.getBoolean("next_day", true)
        val nextDayTime = preferences.getInt("next_day_time", 21)
        // The LessonStyle constructor takes these 27 values by position, and many of them share a
        // type, so a swapped pair would still compile.
        lessonStyle = LessonStyle(weekCount, height, fontSize, fontColor, showWeekend, widthDistant, heightDistant, everyDayCount, radius, showTeacher, padding, alpha, showTime, showTimeCount, timeTextSize, lessonTimes, dateColor, dateAndTimeTextColor, showNotInThisWeek, startMonth, startDay, detailShowNotInThisWeek, sundayFirst, calenderMode, textLeft, nextDay, nextDayTime)
    }

    override fun onCleared() {
        super.onCleared()
        // Writes out everything that markFirstStartDone and resetSettings staged on the shared
        // editor. Without this step those edits never reach the preferences file.
        editor.apply()
    }

    /**
     * 获取主题样式数据的livedata
     */
    fun getLessonStyleLiveData(): MutableLiveData<LessonStyle> {
        // Each call creates a new MutableLiveData holding the same LessonStyle instance. Setting
        // value directly means the call must run on the main thread.
        val lessonStyleLiveData = MutableLiveData<LessonStyle>()
        lessonStyleLiveData.value = lessonStyle
        return lessonStyleLiveData
    }

    //判定是否是第一次启动
    fun isFirstStart(): Boolean {
        // This stays true within the same instance even after markFirstStartDone, because that
        // edit is only applied in onCleared.
        return preferences.getBoolean("first_start", true)
    }

    //完成第一次启动
    fun markFirstStartDone() {
        editor.putBoolean("first_start", false)
    }

    /**
     * 获取课程列表
     */
    fun getLessons(): List<Lesson> {
        return repository.getUniqueLessons()
    }

    fun getBackgroundBlur(): Int {
        return preferences.getInt("background_mohu", 0)
    }

    fun getRepository(): TimetableRepository {
        return repository
    }

    /**
     * 重置一下设置
     */
    fun resetSettings() {
        // Stages default values that are written in onCleared. It also stages widget_height, which
        // init does not read, and leaves start_month, start_day and text_left at their stored
        // values.
        editor.putInt("widget_height", 150)
        editor.putInt("weeks_count", 30)
        editor.putInt("height", 175)
        editor.putInt("text_size", 10)
        editor.putString("text_color", "#FFFFFF")
        editor.putBoolean("show_weekend", true)
        editor.putInt("width_distance", 5)//宽度间距
        editor.putInt("height_distance", 10)//高度间距
        editor.putInt("every_day_count", 10)
        editor.putInt("radius", 30)
        editor.putBoolean("show_teacher", true)
        editor.putInt("padding", 5)
        editor.putInt("alpha", 200)
        editor.putBoolean("show_time", true)
        editor.putBoolean("show_time_count", true)
        editor.putInt("time_text_size", 10)
        editor.putString("lesson_time", "8:00\n8:50|9:00\n9:50|10:10\n11:00|11:10\n12:00|13:30\n14:20|14:30\n15:20|15:40\n16:30|16:40\n17:30|18:00\n18:50|19:00\n19:50")
        editor.putString("date_color", "#D81B60")
        editor.putInt("time_text_size", 10)
        editor.putString("date_and_time_text_color", "#FFFFFF")
        editor.putBoolean("show_not_in_this_week", true)
        editor.putBoolean("detail_show_not_in_this_week", true)
        editor.putBoolean("sunday_first", false)
        editor.putBoolean("calender_mode", false)
        editor.putBoolean("next_day", false)
        editor.putInt("next_day_time", 21)
    }

}
