/*
 * Constructing the loader logs in to the university system at once. It POSTs stuid and pwd, takes
 * the login response's Set-Cookie value as the session, and then requests the course view with
 * that cookie. The course page's td cells with background #EAE2F3 go to TimetableImporter along
 * with the repository and callback, so the importer reports the final result. Before that point,
 * failures go to loginCallBack.onFailure with a Chinese message: no network, wrong account or
 * password, or timetable parsing failed. All work runs on OkHttp callback threads.
 */
package app.network

import app.callback.LoginResultCallback
import app.crypto.TimetableImporter
import com.peldevia.lnuplus.model.room.TimetableRepository
import okhttp3.Request
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import java.io.IOException

class TimetableLoader(
    val repository: TimetableRepository,
    val user: String,
    val password: String,
    val loginCallBack: LoginResultCallback
) {

    init {
        login()
    }

    fun login() {
        val fBuilder = FormBody.Builder()
        fBuilder.add("stuid", user)
        fBuilder.add("pwd", password)
        val body = fBuilder.build()
        // Redirects are turned off so that response.headers belong to the login reply itself,
        // which carries Set-Cookie, rather than to a redirect target.
        val client = OkHttpClient().newBuilder().followRedirects(false).build()
        val call = client.newCall(
            Request.Builder()
                .url("http://jwgl.lnu.edu.cn/pls/wwwbks/bks_login2.login")
                .post(body)
                .build()
        )
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                loginCallBack.onFailure("没有网络连接")
            }

            override fun onResponse(call: Call, response: Response) {
                var cookie = ""
                // If several Set-Cookie headers arrive, the last one is kept. If none arrives,
                // cookie stays empty and the login counts as rejected.
                for (header in response.headers) {
                    if (header.first == "Set-Cookie")
                        cookie = header.second
                }
                response.close() // only the headers are read
                if (cookie.isEmpty()) {
                    loginCallBack.onFailure("账号或密码错误")
                    return
                }
                OkHttpClient().newBuilder()
                    .build().newCall(
                        Request.Builder()
                            .url("http://jwgl.lnu.edu.cn/pls/wwwbks/xk.CourseView")
                            .header("Cookie", cookie)
                            .build()
                    ).enqueue(object :
                        Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            loginCallBack.onFailure("解析课表失败")
                        }

                        override fun onResponse(call: Call, response: Response) {
                            //解析课表
                            val timetable = org.jsoup.Jsoup.parse(response.body?.string())
                                .select("td[bgcolor=\"#EAE2F3\"]")
                            // Success and any parsing failure past this point are reported by the
                            // importer through the same loginCallBack.
                            TimetableImporter.importTimetable(
                                repository,
                                timetable,
                                loginCallBack
                            )
                        }
                    })
            }
        })
    }
}
