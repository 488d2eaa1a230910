/*
 * Signs in by posting the user id and password as a form, then reuses the session cookie from that
 * response to request a score page. The table cells marked by one background colour are passed to
 * ScoreParser along with the user. Creating an instance starts the whole chain from init. Both
 * steps are asynchronous OkHttp calls, so every outcome reaches loginCallBack on an OkHttp
 * callback thread rather than the caller's thread.
 */
package app.network

import app.callback.LoginResultCallback
import app.crypto.ScoreParser
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.jsoup.Jsoup
import java.io.IOException

class LoginClient(
    private val user: String,
    private val password: String,
    private val loginCallBack: LoginResultCallback
) {
    fun login() {
        // Redirects are off so the Set-Cookie header is read from the login response itself rather
        // than from a page it redirects to.
        val client = OkHttpClient().newBuilder().followRedirects(false).build()
        val requestBody = FormBody.Builder()
            .add("stuid", user)
            .add("pwd", password)
            .build()
        val loginRequest = Request.Builder()
            .url("http://jwgl.lnu.edu.cn/pls/wwwbks/bks_login2.login")
            .post(requestBody)
            .build()
        client.newCall(loginRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                loginCallBack.onFailure("没有网络连接")
            }

            override fun onResponse(call: Call, response: Response) {
                // 获取 set-cookie 值
                var cookie = ""
                // If several Set-Cookie headers arrive, only the last one is kept; no such header
                // at all is taken as rejected credentials.
                for (header in response.headers) {
                    if (header.first == "Set-Cookie") {
                        cookie = header.second
                    }
                }
                // The body is never consumed, so closing here releases the connection.
                response.close() // only the headers are read
                if (cookie.isEmpty()) {
                    loginCallBack.onFailure("账号或密码错误")
                } else { // 使用 cookie 访问获取信息
                    val scoreClient = OkHttpClient().newBuilder().build()
                    val scoreRequest = Request.Builder()
                        .url("http://jwgl.lnu.edu.cn/pls/wwwbks/bkscjcx.curscopre")
                        .header("Cookie", cookie)
                        .build()
                    scoreClient.newCall(scoreRequest).enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            loginCallBack.onFailure("成绩解析失败")
                        }

                        @Throws(IOException::class)
                        override fun onResponse(call: Call, response: Response) {
                            val scoreCells = Jsoup.parse(response.body?.string()).select("td[bgcolor=\"#EAE2F3\"]")
                            ScoreParser.load(scoreCells, loginCallBack, user)
                        }
                    })
                }
            }
        })
    }

    init {
        login()
    }
}
