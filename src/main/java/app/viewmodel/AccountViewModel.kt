/*
 * Reads and writes the login values, the lessons-per-day count and the lesson times in shared
 * preferences. It also exposes a TimetableRepository built from the same Application.
 */
package app.viewmodel

import android.app.Application
import android.content.Context
import app.base.AppViewModel
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.room.TimetableRepository

/**
 * @Description ```账户相关```
 */

class AccountViewModel(application: Application) : AppViewModel(application) {

    private val preferences = application.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
    /**
     * One editor is kept for the view model's lifetime, and each setter applies it straight away,
     * so every write is saved asynchronously.
     */
    private val editor = preferences.edit()
    private val repository = TimetableRepository(application)

    fun getRepository(): TimetableRepository {
        return repository
    }

    fun getPassword(): String? {
        // When nothing is stored this returns an empty string rather than null, and getUserNo does
        // the same.
        return preferences.getString("pw", "")
    }

    fun getUserNo(): String? {
        return preferences.getString("user_no", "")
    }

    fun setPassword(pw: String) {
        editor.putString("pw", pw)
        editor.apply()
    }

    fun setEveryDayCount(count:Int) {
        // Example: 6 lessons per day stores height 200 and widget height 150, while 5 or fewer
        // store 400 and 200. The height and the count are also set on InitData.lessonStyle in
        // memory.
        if (count > 5) {//超过5节时使用较小的高度
            editor.putInt("height", 200)
            editor.putInt("widget_height", 150)
            InitData.lessonStyle.height = 200
        }else{//不超过5节时使用较大的高度
            editor.putInt("height", 400)
            editor.putInt("widget_height", 200)
            InitData.lessonStyle.height = 400
        }
        editor.putInt("every_day_count", count)
        InitData.lessonStyle.count = count
        editor.apply()
    }

    fun setUserNo(user: String) {
        editor.putString("user_no", user)
        editor.apply()
    }

    fun setLessonTime(time: String) {
        editor.putString("lesson_time", time)
        editor.apply()
    }
}
