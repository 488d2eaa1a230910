/*
 * Constructing the loader immediately starts a chain of two asynchronous OkHttp calls. The first
 * fetches Bing's image-archive JSON, and parseImageUrl turns it into an absolute image URL. The
 * second downloads that image and passes the response to ImageResponseHandler. Only when the
 * handler reports done is callBack notified, and then the service is stopped. Any failure along
 * the way stops the service without notifying callBack. Each request builds its own OkHttpClient.
 */
package app.network

import app.callback.DoneCallback
import app.crypto.ImageResponseHandler
import com.peldevia.lnuplus.service.LoadBackgroundService
import okhttp3.Request
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class BackgroundImageLoader(val service: LoadBackgroundService, private val callBack: DoneCallback) {
    init {
        loadDailyImage()
    }

    private fun loadDailyImage() {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("http://cn.bing.com/HPImageArchive.aspx?format=js&idx=0&n=1")
            .build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                service.stopSelf()
            }

            override fun onResponse(call: Call, response: Response) {
                // A JSON it can't read gives no URL: stop instead of requesting a bad one
                val url = parseImageUrl(response.body!!.string())
                if (url == null) service.stopSelf() else downloadImage(url)
            }

        })
    }

    private fun parseImageUrl(json: String): String? {
        var imagesJson: String? = null
        try {
            imagesJson = JSONObject(json).getString("images")
            imagesJson = imagesJson
                .replace("[", "")
                .replace("]", "").replace(",\"hs\":", "")
            return "http://cn.bing.com" + JSONObject(imagesJson)
                .getString("url")
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Throwable) {
            // any other failure gives no URL either
        }
        return null
    }

    private fun downloadImage(url: String?) {
        val client = OkHttpClient();
        val request = Request.Builder()
            .url(url!!)
            .build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                service.stopSelf()
            }

            override fun onResponse(call: Call, response: Response) {
                // The handler receives the service and the raw response. Its done callback
                // notifies the caller first and only then stops the service.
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
