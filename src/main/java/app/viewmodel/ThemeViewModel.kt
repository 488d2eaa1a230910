/*
 * Provides read-only access to app-wide theme values in shared preferences: whether the bottom
 * navigation is hidden, night mode, and the date/time text colour, each with its own default.
 */
package app.viewmodel

import android.app.Application
import android.content.Context
import app.base.AppViewModel

/**
 * @Description 整个软件的主题vm
 */

class ThemeViewModel(application: Application) : AppViewModel(application) {

    private val preferences = application.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)

    //是否隐藏底部导航栏
    fun isHideBottomNav() = preferences.getBoolean("hide_bnv", false)

    //是否是夜间模式
    fun isNightMode() = preferences.getBoolean("night", false)

    //获取日期和时间栏的 文字颜色
    fun getDateAndTimeTextColor() = preferences.getString("date_and_time_text_color", "#FFFFFF")!!

}
