package app.crypto

import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import es.dmoral.toasty.Toasty

// 班级课表文件
object LessonDataStore {
    /**
     * The named subclass keeps the type ArrayList<Map<String, String>> at runtime, which Gson
     * needs to build the maps.
     */
    private class MapListType : TypeToken<ArrayList<Map<String, String>>>()

    /**
     * Reads the class-timetable file the user picked with the system document picker: its Uri is
     * the data of the intent that started the activity.
     *
     * The file is a JSON array with one object per lesson slot, every value a string, e.g.
     * `[{"kecheng":"高等数学","banji":"18计算机1班,18计算机2班","laoshi":"张三","didian":"博文楼101",
     * "xingqi":"1","jieci":"1-2","zhouci":"1-16"}]`.
     * "banji" lists the classes taking the lesson, each name starting with its two-digit grade;
     * the other keys are read by CourseSaver.saveLessons. Without a readable file the list is
     * empty.
     */
    fun load(activity: AppCompatActivity): ArrayList<Map<String, String>>? {
        return try {
            // Both !! throw inside the try. A missing Uri or a missing stream ends in the toast
            // and an empty list.
            val text = activity.contentResolver.openInputStream(activity.intent.data!!)!!
                .bufferedReader().use { it.readText() }
            // Gson returns null for empty text, which becomes an empty list here, so this function
            // never returns null.
            Gson().fromJson<ArrayList<Map<String, String>>>(text, MapListType().type) ?: ArrayList()
        } catch (e: Exception) {
            Toasty.error(activity, "课表文件读取失败").show()
            ArrayList()
        }
    }
}
