/*
 * Gives each lesson name a color from the user's chosen color box. loadColors reads the box id
 * from preferences, falls back to box 0, and splits the box's comma-separated body into colorList.
 * colorFor then needs that list, so loadColors must run first.
 */
package app.crypto

import android.content.Context
import android.graphics.Color
import com.peldevia.lnuplus.model.room.TimetableRepository

object ColorHelper {
    val lessonColors = mutableMapOf<String, Int>()
    lateinit var colorList: ArrayList<String>

    fun loadColors(context: Context) {
        val sp = context.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
        val colorBoxId = sp.getInt("color_box_id", 0)
        val repository = TimetableRepository(context)
        val colorBox = repository.getColorBox(colorBoxId) ?: repository.getColorBox(0)
        colorList = try {
            colorBox!!.colorBody.split(",") as ArrayList<String>
        } catch (ex: Exception) {
            // 无法拆分时把整段当作一种颜色
            if (colorBox!!.colorBody.isNotBlank()) arrayListOf(colorBox.colorBody) else arrayListOf()
        }
    }

    fun colorFor(lessonName: String): Int {
        if (!lessonColors.containsKey(lessonName)) {
            // Indices follow the order of first requests. With three colors, the fourth new name
            // gets index 3, and 3 % 3 = 0 reuses the first color. An empty colorList makes the
            // modulo throw.
            lessonColors[lessonName] = lessonColors.size
        }
        val colorIndex = lessonColors[lessonName]!! % colorList.size
        return Color.parseColor(colorList.get(colorIndex))
    }
}
