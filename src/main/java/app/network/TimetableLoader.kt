package app.network

import app.callback.LoginResultCallback
import app.crypto.TimetableImporter
import com.peldevia.lnuplus.model.room.TimetableRepository
import h.a0
import h.c0
import h.e_2
import h.f_2
import h.q
import h.x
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
        val fBuilder = q.a_2()
        fBuilder.a("stuid", user)
        fBuilder.a("pwd", password)
        val body = fBuilder.a()
        val client = x().t().a(false).a()
        val call = client.a(
            a0.a_2()
                .b("http://jwgl.lnu.edu.cn/pls/wwwbks/bks_login2.login")
                .a(body)
                .a()
        )
        call.a(object : f_2 {
            override fun a(call: e_2, e: IOException) {
                loginCallBack.onFailure("没有网络连接")
            }

            override fun a(call: e_2, response: c0) {
                var cookie = ""
                for (header in response.g()) {
                    if (header.first == "Set-Cookie")
                        cookie = header.second
                }
                if (cookie.isEmpty()) {
                    loginCallBack.onFailure("账号或密码错误")
                    return
                }
                x().t()
                    .a().a(
                        a0.a_2()
                            .b("http://jwgl.lnu.edu.cn/pls/wwwbks/xk.CourseView")
                            .b("Cookie", cookie)
                            .a()
                    ).a(object :
                        f_2 {
                        override fun a(call: e_2, e: IOException) {
                            loginCallBack.onFailure("解析课表失败")
                        }

                        override fun a(call: e_2, response: c0) {
                            //解析课表
                            val timetable = j.a.c_2.b(response.a()?.g())
                                .i("td[bgcolor=\"#EAE2F3\"]")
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
