/*
 * Logs in to a course service and downloads one term's timetable, keeping results in the shared
 * SuperData object. login posts encrypted credentials; LoginCallback takes the session cookie from
 * the response headers, stores it in SuperData.cookie and adds one SuperBean per term to
 * SuperData.superList. loadCourses depends on that state, because it sends the stored cookie and
 * reads the term at the given index. CourseCallback appends the parsed lessons to
 * SuperData.superLessonList and hands over to CourseSaver.saveLessons. Every outcome reaches the
 * LoginResultCallback on OkHttp's callback thread.
 */
package app.network

import android.content.Context
import android.os.Build
import androidx.fragment.app.FragmentManager
import app.callback.LoginResultCallback
import app.crypto.CourseSaver
import app.crypto.CryptoUtil
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.peldevia.lnuplus.model.SuperBean
import com.peldevia.lnuplus.model.SuperData
import com.peldevia.lnuplus.model.SuperLessonBean
import com.peldevia.lnuplus.model.room.TimetableRepository
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class SchoolApi {

    fun login(user: String, password: String, loginCallBack: LoginResultCallback) {
        val httpClientBuilder = OkHttpClient().newBuilder()
        // With redirects off, LoginCallback reads the Set-Cookie headers of this response itself
        // rather than those of a page it redirects to.
        httpClientBuilder.followRedirects(false)
        val client = httpClientBuilder.build()
        val formBody = FormBody.Builder()
                .add("updateInfo", "false")
                .add("phoneModel", Build.MODEL)
                .add("password", CryptoUtil.encryptParam(password))
                .add("phoneBrand", Build.BRAND)
                .add("channel", "xiaomi")
                .add("platform", "1")
                .add("versionNumber", "9.5.9")
                .add("account", CryptoUtil.encryptParam(user))
                .add("phoneVersion", Build.VERSION.SDK_INT.toString())
        // The service's address is the system property "lnuplus.super.host" where one is set
        val request = Request.Builder()
                .url("http://${System.getProperty("lnuplus.super.host", "203.0.113.10")}/V2/StudentSkip/loginCheckV4.action")
                .post(formBody.build())
                .build()
        client.newCall(request).enqueue(LoginCallback(loginCallBack))
    }

    /**
     * index must point into SuperData.superList as filled by an earlier successful login, and
     * SuperData.cookie must be set, or the !! below throws before any request is sent.
     */
    fun loadCourses(index: Int, loginCallBack: LoginResultCallback,
                    repository: TimetableRepository, context: Context,
                    fragmentManager: FragmentManager) {
        val httpClientBuilder = OkHttpClient().newBuilder()
        httpClientBuilder.followRedirects(false)
        val client = httpClientBuilder.build()
        val formBody = FormBody.Builder()
            .add("phoneModel", Build.MODEL)
            .add("phoneBrand", Build.BRAND)
            .add("channel", "xiaomi")
            .add("beginYear", SuperData.superList[index].beginYear)
            .add("term", SuperData.superList[index].term)
            .add("platform", "1")
            .add("versionNumber", "9.5.9")
            .add("phoneVersion", Build.VERSION.SDK_INT.toString())
        val request = Request.Builder()
            .url("http://${System.getProperty("lnuplus.super.host", "203.0.113.10")}/V2/Course/getCourseTableFromServer.action")
            .header("Cookie", SuperData.cookie!!)
            .post(formBody.build())
            .build()
        client.newCall(request).enqueue(CourseCallback(loginCallBack,
            repository, context, fragmentManager))
    }

    class CourseCallback : Callback {

        private lateinit var loginCallBack: LoginResultCallback
        private lateinit var repository: TimetableRepository
        private lateinit var context: Context
        private lateinit var fragmentManager: FragmentManager

        constructor(loginCallBack: LoginResultCallback,
                    repository: TimetableRepository, context: Context,
                    fragmentManager: FragmentManager) {
            this.loginCallBack = loginCallBack
            this.repository = repository
            this.context = context
            this.fragmentManager = fragmentManager
        }

        /**
         * Supplies the type Gson uses to turn each element of lessonList into a SuperLessonBean.
         */
        class LessonListType: TypeToken<SuperLessonBean>()

        override fun onFailure(call: Call, e: IOException) {
            loginCallBack.onFailure("没有网络连接")
        }

        override fun onResponse(call: Call, response: Response) {
            val body = response.body?.string()
            // A missing or empty body is reported as a failure without any parsing.
            if (body.isNullOrEmpty()) loginCallBack.onFailure("课表解析失败")
            else {
                try {
                    // Expects the body to contain data.lessonList; a missing member or a wrong
                    // JSON type throws and is reported through the catch below.
                    val lessonList = JsonParser.parseString(body).asJsonObject.getAsJsonObject("data")
                        .getAsJsonArray("lessonList")
                    for (lesson in lessonList) {
                        SuperData.superLessonList.add(Gson().fromJson<SuperLessonBean>(lesson, LessonListType().type))
                    }
                    // Runs only after every lesson has been parsed and added; anything saveLessons
                    // throws is reported through the same catch.
                    CourseSaver.saveLessons(repository, loginCallBack, context, fragmentManager)
                } catch (e: Exception) {
                    loginCallBack.onFailure("$e 发生异常")
                }
            }
        }
    }

    class LoginCallback: Callback {

        private lateinit var loginCallBack: LoginResultCallback

        constructor(loginCallBack: LoginResultCallback) {
            this.loginCallBack = loginCallBack
        }

        override fun onFailure(call: Call, e: IOException) {
            loginCallBack.onFailure("没有网络连接")
        }

        override fun onResponse(call: Call, response: Response) {
            // Stays empty unless a header matches; if several match, the last one wins.
            var cookie = ""
            // the session cookie is the Set-Cookie value starting with 'J'
            for (header in response.headers) {
                if (header.first=="Set-Cookie" && header.second[0]=='J') {
                    cookie = header.second
                }
            }
            // No session cookie means the login was rejected; the body is never read, so the
            // response is closed here.
            if (cookie.isEmpty()) {
                response.close()
                loginCallBack.onFailure("账号或密码错误")
            } else {
                // The cookie is stored before the body is parsed, so it stays set even when
                // parsing fails below.
                SuperData.cookie = cookie
                var failed = false
                var invalidCause: Exception? = null
                try {
                    // The term list sits at data.student.attachmentBO.myTermList; any missing
                    // level throws into the outer catch.
                    val termList = JsonParser.parseString(response.body?.string())
                        .asJsonObject
                        .getAsJsonObject("data")
                        .getAsJsonObject("student")
                        .getAsJsonObject("attachmentBO")
                        .getAsJsonArray("myTermList")
                    // An empty array gives the range 0..-1, so no terms are added.
                    for (i in 0..(termList.size() - 1)) {
                        val term = termList[i]
                        val beginYear = term.asJsonObject.getAsJsonPrimitive("beginYear").asString
                        val maxCount = term.asJsonObject.getAsJsonPrimitive("maxCount").asInt
                        val termNumber = term.asJsonObject.getAsJsonPrimitive("term").asString
                        var courseSection = ""
                        try {
                            // Course times come from courseTimeList.courseTimeBO inside each term;
                            // a term without them keeps an empty courseSection.
                            val courseTimeList = JsonParser.parseString(term.toString())
                                .asJsonObject
                                .getAsJsonObject("courseTimeList")
                                .getAsJsonArray("courseTimeBO")
                            for (time in courseTimeList) {
                                // toString() on a string primitive keeps its quotes, so
                                // substring(1, 3) skips the opening quote: beginTimeStr "0800" and
                                // endTimeStr "0945" add "08:00\n09:45|".
                                val beginTime = time.asJsonObject.getAsJsonPrimitive("beginTimeStr").toString()
                                val endTime = time.asJsonObject.getAsJsonPrimitive("endTimeStr").toString()
                                courseSection += "${beginTime.substring(1, 3)}:${beginTime.substring(3, 5)}\n" +
                                        "${endTime.substring(1, 3)}:${endTime.substring(3, 5)}|"
                            }
                            // Drops the trailing '|' so separators stay only between sections.
                            if (courseSection.isNotEmpty() && courseSection[courseSection.length-1]=='|')
                                courseSection = courseSection.substring(0, courseSection.length-1)
                        } catch (e: Exception) {
                            // keep the times collected before the failing entry
                        }
                        // A term is added even when its course times failed partway, with whatever
                        // sections were collected.
                        SuperData.superList.add(SuperBean(beginYear, maxCount, termNumber, courseSection))
                    }
                } catch (e: Exception) {
                    // Any failure here fails the whole login, but the stored cookie and any terms
                    // already added stay in SuperData.
                    failed = true
                    invalidCause = e
                }
                if (failed) {
                    loginCallBack.onFailure("$invalidCause 很可能是账号或者密码错误噢")
                } else {
                    // Success is reported only when every term in the list was parsed.
                    loginCallBack.onSuccess()
                }
            }
        }
    }
}
