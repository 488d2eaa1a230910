/*
 * Fetches a notice page over HTTP as soon as an instance is built and passes the text of its
 * paragraph elements to the given MessageCallback. The call is asynchronous, so parseHtml and the
 * callback run on OkHttp's background thread, not on the caller's.
 */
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
            var notice: String
            val doc = Jsoup.parse(html)
            val element = doc.select("p")
            // Elements.toString() gives the outer HTML of every matched paragraph joined by
            // newlines; only bare <p> and </p> tags are stripped below, so inner markup remains.
            notice = element.toString()
            notice = notice.replace("<p>", "")
            notice = notice.replace("</p>", "")
            callback.onMessage(notice)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
