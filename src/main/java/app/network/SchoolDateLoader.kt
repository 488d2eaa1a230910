/*
 * Downloads a page, turns its paragraph text into records split on '#' and fields split on '*',
 * and appends each record to the caller's list before calling onSuccess. Construction starts the
 * request from init, and the list is filled on an OkHttp callback thread.
 */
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
                // Only the network-failure path stops the owning service here.
                service.stopSelf()
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                parseSchoolDates(response.body!!.string())
            }
        })
    }

    private fun parseSchoolDates(responseData: String?) {
        try { // 将页面内容整理成简单string
            val paragraphs = Jsoup.parse(responseData).select("p")
            // Paragraph tags are stripped from the joined elements; for example <p>a*b#c*d</p>
            // becomes a*b#c*d, which then yields two records, [a, b] and [c, d].
            val schoolDateText =
                paragraphs.toString().replace("<p>", "").replace("</p>", "")
            // Text without '#' still gives one record, and a trailing '#' adds a record holding
            // one empty field.
            val records = schoolDateText.split("#")
            for (record in records) {
                val schoolDate = ArrayList<String?>()
                val fields = record.split("*")
                for (field in fields) {
                    schoolDate.add(field)
                }
                schoolDateList.add(schoolDate)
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
