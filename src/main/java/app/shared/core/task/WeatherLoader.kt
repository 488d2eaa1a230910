/*
 * Requests the weather once per instance with OkHttp, turns the JSON into a map of ten fields,
 * saves it along with the time of saving, and reports to the callback on the main thread. The
 * request starts from init, so constructing the object is the call. A network error, or a body
 * that cannot be read or parsed, ends in onFailure; a complete save ends in onSuccess.
 */
package app.shared.core.task

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.crypto.CourseWeek
import app.shared.core.callback.WeatherCallBack
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Fetches the weather as TodayViewModel.getWeather does, stores it in the "weather" prefs the
 * today page reads, and hands it to the callback. Loading starts on construction.
 */
class WeatherLoader(private val context: Context, private val callBack: WeatherCallBack) {
    /**
     * OkHttp runs its callbacks on a background thread, so every report goes through this handler
     * to keep WeatherCallBack's main-thread contract.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        loadWeather()
    }

    private fun loadWeather() {
        // A lnuplus.weather.url system property, if set, replaces the built-in address.
        val request = Request.Builder()
            .url(System.getProperty("lnuplus.weather.url", "https://www.tianqiapi.com/api/?version=v6&ip&appid=YOUR_APP_ID&appsecret=YOUR_APP_SECRET"))
            .build()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { callBack.onFailure() }
            }

            override fun onResponse(call: Call, response: Response) {
                // saveWeather both parses and stores the data. A JSONException from bad JSON or a
                // missing key, or an IOException while reading the body, becomes null and then
                // onFailure.
                val weather = try {
                    saveWeather(response.body!!.string())
                } catch (e: JSONException) {
                    null
                } catch (e: IOException) {
                    null
                }
                mainHandler.post {
                    if (weather == null) callBack.onFailure() else callBack.onSuccess(weather)
                }
            }
        })
    }

    /**
     * Every field is read before anything is written, so a response lacking a key throws and
     * leaves the stored weather as it was.
     */
    private fun saveWeather(string: String): Map<String, String> {
        val json = JSONObject(string)
        val weather = LinkedHashMap<String, String>()
        weather["city"] = json.getString("city")
        weather["tem"] = json.getString("tem")
        // The response's "wea" field is stored under "weather", the key that readers of the map
        // use.
        weather["weather"] = json.getString("wea")
        weather["update_time"] = json.getString("update_time")
        weather["tem1"] = json.getString("tem1")
        weather["tem2"] = json.getString("tem2")
        weather["win"] = json.getString("win")
        weather["win_speed"] = json.getString("win_speed")
        weather["humidity"] = json.getString("humidity")
        weather["air"] = json.getString("air")
        val editor = context.getSharedPreferences("weather", Context.MODE_PRIVATE).edit()
        weather.forEach { (key, value) -> editor.putString(key, value) }
        // 最后一次更新的时间
        editor.putInt("lastDay", CourseWeek.dayOfMonth)
        editor.putInt("lastHour", CourseWeek.hourOfDay)
        editor.putInt("lastMinute", CourseWeek.minute)
        // apply updates the in-memory prefs at once and writes to disk in the background.
        editor.apply()
        return weather
    }
}
