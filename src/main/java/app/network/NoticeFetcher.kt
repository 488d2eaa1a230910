package app.network

import app.callback.MessageCallback
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.jsoup.Jsoup
import java.io.IOException
import org.json.JSONException

class NoticeFetcher(callBack: MessageCallback) {

    var callback: MessageCallback = callBack

    init {
        fetch()
    }

    fun fetch() {
        val client = OkHttpClient()
        val request = Request.Builder()
        request.url("http://notice.example/s/notice")
        client.newCall(request.build()).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) { parseHtml(response.body!!.string()) }
            override fun onFailure(call: Call, e: IOException) {}
        })
    }

    fun parseHtml(html: String) {
        try {
            var tempString: String
            val doc = Jsoup.parse(html)
            val element = doc.select("p")
            tempString = element.toString()
            tempString = tempString.replace("<p>", "")
            tempString = tempString.replace("</p>", "")
            callback.onMessage(tempString)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
