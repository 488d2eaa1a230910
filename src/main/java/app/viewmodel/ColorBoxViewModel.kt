/*
 * Passes colour-box reads, inserts and deletes through to TimetableRepository, and records which
 * box is selected under the "color_box_id" preference.
 */
package app.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.LiveData
import app.base.AppViewModel
import com.peldevia.lnuplus.model.room.ColorBox
import com.peldevia.lnuplus.model.room.TimetableRepository

class ColorBoxViewModel(application: Application) : AppViewModel(application) {
    private val repository = TimetableRepository(application)
    private val preferences = application.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)

    /**
     * 获取全部颜色盒子
     */
    fun getColorBoxes(): LiveData<List<ColorBox>> {
        return repository.getAllLiveColorBoxes()
    }

    /**
     * 删除颜色盒子
     */
    fun deleteColorBox(colorBox: ColorBox) {
        repository.deleteColorBox(colorBox)
    }

    /**
     * 通过id获取颜色盒子
     */
    fun getColorBox(id: Int): ColorBox {
        return repository.getColorBox(id)
    }

    /**
     * 添加新的颜色盒子
     */
    fun insertColorBox(colorBox: ColorBox) {
        repository.insertColorBox(colorBox)
    }

    /**
     * 用来记录当前选择的id
     */
    fun setSelectedColorBoxId(id: Int) {
        // Each call makes a fresh editor, and apply saves asynchronously. GeneralSettingsViewModel
        // writes the same key in resetColorBox and reads it in getColorBoxId, which returns -1
        // when the key is unset.
        val editor = preferences.edit()
        editor.putInt("color_box_id", id)
        editor.apply()
    }

}
