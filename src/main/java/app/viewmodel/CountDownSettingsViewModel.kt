/*
 * Serves countdown lists from TimetableRepository, either all of them or filtered by a type value.
 * It also stores the chosen display type and reads the bottom-navigation flag from shared
 * preferences.
 */
package app.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.LiveData
import app.base.AppViewModel
import com.peldevia.lnuplus.model.room.CountDown
import com.peldevia.lnuplus.model.room.TimetableRepository

class CountDownSettingsViewModel(application: Application) : AppViewModel(application) {
    private val repository = TimetableRepository(application)
    private val preferences = application.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)

    /**
     * 获取对应类型的倒计时数据
     */
    fun getCountDownsByType(type: Int): LiveData<List<CountDown>> {
        return repository.observeCountDowns(type)
    }

    /**
     * 设置倒计时的显示类型
     */
    fun setCountDownType(type: Int) {
        // getCountDownType returns the value written here, and returns -1 until it has been
        // written once.
        val editor = preferences.edit()
        editor.putInt("countdown_type", type)
        editor.apply()
    }

    fun getRepository(): TimetableRepository {
        return repository
    }

    /**
     * 获取全部倒计时数据
     */
    fun getAllCountDowns(): LiveData<List<CountDown>> {
        return repository.getAllLiveCountDowns()
    }

    /**
     * 获取倒计时的显示类型
     */
    fun getCountDownType(): Int {
        return preferences.getInt("countdown_type", -1)
    }

    /**
     * 是否隐藏了底部导航栏
     */
    fun isBottomNavHidden(): Boolean {
        // GeneralSettingsViewModel and ThemeViewModel read this same "hide_bnv" key with the same
        // false default.
        return preferences.getBoolean("hide_bnv", false)
    }
}
