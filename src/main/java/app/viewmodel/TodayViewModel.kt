/*
 * Gathers the data for one screen: timetable lessons, flags from the app's preferences, and
 * weather and function lists fetched over HTTP. getWeather downloads JSON and saveWeather copies
 * it into a separate weather preferences file, which getWeatherInfo reads back with defaults.
 * getFunction downloads a page whose paragraph text parseInitData splits into
 * InitData.functionList. Both fetch methods block inside withContext(Dispatchers.IO), so they must
 * be called from a coroutine.
 */
package app.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import app.base.AppViewModel
import app.crypto.CourseWeek
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.room.Lesson
import com.peldevia.lnuplus.model.room.TimetableRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Jsoup

class TodayViewModel(application: Application) : AppViewModel(application) {
    /**
     * The night, hide_bnv and show_lnu_function flags below are all read from this one file.
     */
    val preferences: SharedPreferences =
            application.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
    val repository: TimetableRepository = TimetableRepository(application)
    private val application: Application = application

    fun getLessons(): List<Lesson> {
        return repository.getUniqueLessons()
    }

    fun isNight(): Boolean {
        return preferences.getBoolean("night", false)
    }

    /**
     * Reads the current value and writes its negation; apply updates the in-memory value at once
     * and writes to disk later, so isNight right after already returns the new value.
     */
    fun toggleNight() {
        val editor = preferences.edit()
        editor.putBoolean("night", !isNight())
        editor.apply()
    }

    /**
     * Reads back what saveWeather stored, key for key, except that the JSON field wea is kept
     * under weather. Before any successful save each entry is its default, e.g. tem is 18.
     */
    fun getWeatherInfo(): Map<String, String> {
        val weatherInfos = HashMap<String, String>()
        val weatherPreferences = application.getSharedPreferences("weather", Context.MODE_PRIVATE)
        weatherInfos["city"] = weatherPreferences.getString("city", "城市")!!
        weatherInfos["tem"] = weatherPreferences.getString("tem", "18")!!
        weatherInfos["weather"] = weatherPreferences.getString("weather", "晴")!!
        weatherInfos["update_time"] = weatherPreferences.getString("update_time", "null")!!
        weatherInfos["tem1"] = weatherPreferences.getString("tem1", "0")!!
        weatherInfos["tem2"] = weatherPreferences.getString("tem2", "0")!!
        weatherInfos["win"] = weatherPreferences.getString("win", "")!!
        weatherInfos["win_speed"] = weatherPreferences.getString("win_speed", "0")!!
        weatherInfos["humidity"] = weatherPreferences.getString("humidity", "")!!
        weatherInfos["air"] = weatherPreferences.getString("air", "0")!!
        return weatherInfos
    }

    val isBottomNavHidden: Boolean
        get() = preferences.getBoolean("hide_bnv", false)

    val isLnuFunctionShown: Boolean
        get() = preferences.getBoolean("show_lnu_function", true)

    suspend fun getFunction() {
        withContext(Dispatchers.IO) {
            // A new client per call; execute blocks the thread, which is why this runs on
            // Dispatchers.IO. The address comes from the system property lnuplus.function.url when
            // it is set.
            val okHttpClient = OkHttpClient()
            val request: Request = Request.Builder()
                    .url(System.getProperty("lnuplus.function.url", "https://www.iyuji.cn/iyuji/s/SHARE_ID/NOTE_ID"))
                    .build()
            val call: Call = okHttpClient.newCall(request)
            val response = call.execute()
            val responseBody: ResponseBody = response.body!!
            // The body is read into a string once and then parsed. An error page is no function
            // list, so the list loaded before stays.
            if (response.isSuccessful) parseInitData(responseBody.string()) else response.close()
        }
    }

    suspend fun getWeather() {
        withContext(Dispatchers.IO) {
            val okHttpClient = OkHttpClient()
            val request: Request = Request.Builder()
                    .url(System.getProperty("lnuplus.weather.url", "https://www.tianqiapi.com/api/?version=v6&ip&appid=YOUR_APP_ID&appsecret=YOUR_APP_SECRET"))
                    .build()
            val call: Call = okHttpClient.newCall(request)
            // Unlike getFunction, the body goes to saveWeather whatever the status code;
            // saveWeather drops it if it is not a JSON object holding every expected field.
            val responseBody: ResponseBody = call.execute().body!!
            saveWeather(responseBody.string())
        }
    }

    private fun saveWeather(string: String) {
        // All ten fields are read before anything is written, and a missing key throws
        // JSONException, so a response either replaces the whole stored set or leaves it as it
        // was.
        try {
            val editor: SharedPreferences.Editor = application.getSharedPreferences("weather", Context.MODE_PRIVATE).edit()
            val json = JSONObject(string)
            val cityName: String = json.getString("city")
            val tem: String = json.getString("tem")
            val weather: String = json.getString("wea")
            val updateTime: String = json.getString("update_time")
            val tem1: String = json.getString("tem1")
            val tem2: String = json.getString("tem2")
            val win: String = json.getString("win")
            val winSpeed: String = json.getString("win_speed")
            val humidity: String = json.getString("humidity")
            val air: String = json.getString("air")
            editor.putString("city", cityName)
            editor.putString("tem", tem)
            editor.putString("weather", weather)
            editor.putString("update_time", updateTime)
            editor.putString("tem1", tem1)
            editor.putString("tem2", tem2)
            editor.putString("win", win)
            editor.putString("win_speed", winSpeed)
            editor.putString("humidity", humidity)
            editor.putString("air", air)

            // 最后一次更新的天
            editor.putInt("lastDay", CourseWeek.dayOfMonth)
            // 最后一次更新的小时
            editor.putInt("lastHour", CourseWeek.hourOfDay)
            // 最后一次更新的分钟
            editor.putInt("lastMinute", CourseWeek.minute)
            // Nothing is written until this point, so the stored day, hour and minute from
            // CourseWeek belong to the values saved with them.
            editor.apply()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun parseInitData(string: String) {
        try {
            val functionList = ArrayList<ArrayList<String>>()
            val document = Jsoup.parse(string)
            // text() joins the text of every p element with spaces, so markup is already gone and
            // the replace calls remove only p tags written out as text. Example: a*b#c*d gives
            // [[a, b], [c, d]]; empty text gives one entry holding one empty field.
            val p = document.getElementsByTag("p").text()
            // Entries are separated by '#', the fields of an entry by '*'
            val entries = p.replace("<p>", "").replace("</p>", "").split("#")
            for (entry in entries) {
                val fields = ArrayList<String>()
                for (tag in entry.split("*")) {
                    fields.add(tag)
                }
                functionList.add(fields)
            }
            InitData.functionList = functionList
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

}
