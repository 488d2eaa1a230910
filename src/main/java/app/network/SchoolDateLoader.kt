package app.network

import app.callback.LoginResultCallback
import com.peldevia.lnuplus.service.LoadSchoolDateService
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.jsoup.Jsoup
import java.io.IOException

class SchoolDateLoader(
    private val service: LoadSchoolDateService,
    private var callBack: LoginResultCallback,
    private val schoolDateList: ArrayList<ArrayList<String?>?>
) {
    fun fetchSchedulePage() {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("http://school-dates.example/list")
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callBack.onFailure("没有网络连接")
                service.stopSelf()
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body
                val responseData = responseBody!!.string()
                parseSchoolDates(responseData)
            }
        })
    }

    private fun parseSchoolDates(responseData: String?) {
        try { // 将页面内容整理成简单string
            val jsonSchoolDateArray = Jsoup.parse(responseData).select("p")
            val jsonSchoolDateString =
                jsonSchoolDateArray.toString().replace("<p>", "").replace("</p>", "")
            val arraySchoolDateString = jsonSchoolDateString.split("#")
            for (per in arraySchoolDateString) {
                val pickOne = ArrayList<String?>()
                val data = per.split("*")
                for (temp in data) {
                    pickOne.add(temp)
                }
                schoolDateList.add(pickOne)
            }
            callBack.onSuccess()
        } catch (e: JSONException) {
            e.printStackTrace()
            callBack.onFailure(e.toString() + " 发生异常")
        }
    }

    init {
        fetchSchedulePage()
    }
}
