/*
 * Exposes the general-settings preferences as typed getters, each with its own default, and can
 * restore the default colour box.
 */
package app.viewmodel

import android.app.Application
import android.content.Context
import app.base.AppViewModel
import com.peldevia.lnuplus.model.room.ColorBox
import com.peldevia.lnuplus.model.room.TimetableRepository

/**
 * @Description 主要是负责 通用设置 的部分prefs
 */
private const val HIDE_BOTTOM_BAR = "hide_bnv"
private const val STARTUP = "auto_to_countdown"
private const val NAVIGATION = "navigation"
private const val SHOW_UPDATE = "show_update"
private const val DEFAULT_SCREEN = "default_screen"
private const val BACKGROUND_MOHU = "background_mohu"

class GeneralSettingsViewModel(application: Application) : AppViewModel(application) {

    private val preferences = application.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
    private val repository = TimetableRepository(application)
    var ready = true;

    fun onSelectionChanged(id: Int) {

    }

    /**
     * Inserts a colour box with ID 0 whose colours are a comma-separated list of hex values, then
     * stores 0 as the selected ID so that this box becomes the current one.
     */
    fun resetColorBox() {
        //重置颜色选择盒子
        repository.insertColorBox(ColorBox(0, "默认", "#ffc8b1,#ff5863,#f500b0,#8d00ff,#3f7afe,#2196F3,#03A9F4,#00BCD4,#009688,#4CAF50,#8BC34A,#CDDC39,#FFC107,#FF9800"))
        val editor = preferences.edit()
        editor.putInt("color_box_id", 0)
        editor.apply()
    }

    fun isHideBottomNav() = preferences.getBoolean(HIDE_BOTTOM_BAR, false)

    fun isReady() = ready

    fun getColorBoxId() = preferences.getInt("color_box_id", -1)

    /**
     * The default is true, so this flag counts as on until something stores false.
     */
    fun isAutoToCountdown() = preferences.getBoolean(STARTUP, true)

    fun isNavigation() = preferences.getBoolean(NAVIGATION, false)

    fun isShowUpdate() = preferences.getBoolean(SHOW_UPDATE, true)

    /**
     * The value is stored as a string, not an int, and falls back to "0" when the key is absent.
     */
    fun getDefaultScreen() = preferences.getString(DEFAULT_SCREEN, "0")!!

    /**
     * LessonStyleViewModel.getBackgroundBlur reads the same key, also with a default of 0.
     */
    fun getBackgroundBlur() = preferences.getInt(BACKGROUND_MOHU, 0)

}
