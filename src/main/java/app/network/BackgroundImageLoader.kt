package app.network

import app.callback.DoneCallback
import app.crypto.ImageResponseHandler
import com.peldevia.lnuplus.service.LoadBackgroundService
import h.a0
import h.c0
import h.e_2
import h.f_2
import h.x
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class BackgroundImageLoader(val service: LoadBackgroundService, private val callBack: DoneCallback) {
    init {
        loadDailyImage()
    }

    private fun loadDailyImage() {
        val client = x()
        val request = a0.a_2()
            .b("http://cn.bing.com/HPImageArchive.aspx?format=js&idx=0&n=1")
            .a()
        val call = client.a(request)
        call.a(object : f_2 {
            override fun a(call: e_2, e: IOException) {
                service.stopSelf()
            }

            override fun a(call: e_2, response: c0) {
                downloadImage(parseImageUrl(response.a()!!.g()))
            }

        })
    }

    private fun parseImageUrl(json: String): String? {
        var backgroundUrl: String? = null
        try {
            backgroundUrl = JSONObject(json).getString("images")
            backgroundUrl = backgroundUrl
                .replace("[", "")
                .replace("]", "").replace(",\"hs\":", "")
            return "http://cn.bing.com" + JSONObject(backgroundUrl)
                .getString("url")
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Throwable) {
            // any other failure also falls back to the value parsed so far
        }
        return backgroundUrl
    }

    private fun downloadImage(url: String?) {
        val client = x();
        val request = a0.a_2()
            .b(url!!)
            .a()
        val call = client.a(request)
        call.a(object : f_2 {
            override fun a(call: e_2, e: IOException) {
                service.stopSelf()
            }

            override fun a(call: e_2, response: c0) {
                ImageResponseHandler.handle(service, response, object : DoneCallback {
                    override fun onDone() {
                        callBack.onDone()
                        service.stopSelf()
                    }
                })
            }
        })
    }
}
