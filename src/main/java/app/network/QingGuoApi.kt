/*
 * Talks to one POST endpoint in three steps, each on its own new thread: fetching the school list,
 * logging in to get a user bean and its term list, and collecting the lessons of one term. The
 * caller chains the steps, passing a school code from the first result to loadTerms, then a term
 * code and the returned user bean to loadTimetable. Request bodies come from RequestParams, each
 * response body is trimmed and parsed as JSON, and array elements are decoded one at a time with
 * Gson. Callbacks run on the worker thread, not the main thread.
 */
package app.network

import android.content.Context
import androidx.fragment.app.FragmentManager
import app.callback.LoginResultCallback
import app.callback.SchoolListCallback
import app.callback.UserTimetableCallback
import app.crypto.CourseSaver
import app.crypto.RequestParams
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.peldevia.lnuplus.model.QingGuoLessonBean
import com.peldevia.lnuplus.model.QingGuoSchoolBean
import com.peldevia.lnuplus.model.QingGuoUserBean
import com.peldevia.lnuplus.model.QingGuoXueQiBean
import com.peldevia.lnuplus.model.room.TimetableRepository
import org.jsoup.Connection
import org.jsoup.Jsoup

object QingGuoApi {
    /**
     * Shared by all three worker threads; nothing here reassigns it.
     */
    private var baseUrl = "http://www.xiqueer.com:8080/manager/wap/wapController.jsp"

    /**
     * 获取全部的学校信息.
     *
     * 青果教务系统课表获取流程：
     * 1.得到学校列表
     * 2.选择学校
     * 3.利用账号获得用户信息(UserBean)
     * 4.获得全部数据（学期）列表(XueQiBean),显示出来让用户选择
     * 5.利用 userBean 和用户选择的学期拿到全部课程
     */
    fun loadSchools(callback: SchoolListCallback) {
        SchoolFetchThread(callback).start()
    }

    fun loadTerms(
        xxdm: String,
        user: String,
        pw: String,
        callback: UserTimetableCallback
    ) {
        TermFetchThread(xxdm, user, pw, callback).start()
    }

    fun loadTimetable(dm: String, userBean: QingGuoUserBean, loginCallBack: LoginResultCallback, context: Context, fragmentManager: FragmentManager) {
        LessonFetchThread(dm, userBean, context, loginCallBack, fragmentManager).start()
    }

    private class SchoolFetchThread(private val callback: SchoolListCallback) : Thread() {
        override fun run() {
            // This Thread was built without a Runnable, so this call does nothing.
            super.run()
            val schoolList = ArrayList<QingGuoSchoolBean>()
            try {
                // 获取站点上的学校列表
                val response = Jsoup.connect(baseUrl)
                    .method(Connection.Method.POST).data(RequestParams.buildAgentParams()).execute()
                val schoolJson = JsonParser.parseString(response.body().trim()).asJsonArray
                for (element in schoolJson) {
                    schoolList.add(Gson().fromJson(element, SchoolListToken().type))
                }
            } catch (ignored: Exception) {
            }
            // Any failure above is swallowed, so this always reports the list gathered so far,
            // which may be empty or partial, and never a failure.
            callback.onSchoolsLoaded(schoolList)
        }

        /**
         * The anonymous subclass captures the bean type so Gson knows what to build from each
         * element.
         */
        private class SchoolListToken : TypeToken<QingGuoSchoolBean?>()
    }

    private class TermFetchThread(
        private val xxdm: String,
        private val user: String,
        private val pw: String,
        private val callback: UserTimetableCallback
    ) : Thread() {
        override fun run() {
            super.run()
            try { // 使用账号获取用户信息（UserBean）
                val loginResponse = Jsoup.connect(baseUrl)
                    .method(Connection.Method.POST).data(RequestParams.buildLoginParams(xxdm, null, null, null, user, pw))
                    .execute()
                val jsonElement = JsonParser.parseString(loginResponse.body().trim())
                val userBean: QingGuoUserBean = Gson().fromJson(jsonElement, UserTypeToken().type)
                // A flag other than "0" sends the server's msg to onFailure, and no term request
                // is made.
                if (userBean.flag == "0") { // 登陆成功,程序进入信息获取阶段
                    // 拿到用户信息后,续一步获取全部的数据（学期）列表
                    val termResponse = Jsoup.connect(baseUrl)
                        .method(Connection.Method.POST).data(RequestParams.buildScheduleParams(userBean)).execute()
                    val termJson = JsonParser.parseString(termResponse.body().trim())
                    // A missing xnxq key yields null, whose iteration throws and lands in the
                    // catch below as a failure.
                    val termJsonArray = termJson.asJsonObject.getAsJsonArray("xnxq")
                    val termList = ArrayList<QingGuoXueQiBean>()
                    for (term in termJsonArray) {
                        termList.add(Gson().fromJson(term, TermListToken().type))
                    }
                    callback.onSuccess(termList, userBean)
                } else {
                    callback.onFailure(userBean.msg)
                }
            } catch (exception: Exception) {
                callback.onFailure(exception.toString())
            }
        }

        private class TermListToken : TypeToken<QingGuoXueQiBean?>()
        private class UserTypeToken : TypeToken<QingGuoUserBean?>()
    }

    private class LessonFetchThread internal constructor(
        private val dm: String,
        private val userBean: QingGuoUserBean,
        private val context: Context,
        private val loginCallBack: LoginResultCallback,
        private val fragmentManager: FragmentManager
    ) : Thread() {
        override fun run() {
            super.run()
            val lessonBeanList = ArrayList<QingGuoLessonBean>()
            try {
                // Weeks 1 through 30 are requested one after another, so one term costs 30 POSTs;
                // any failed request or non-object reply aborts the loop, saves nothing and
                // reports onFailure.
                for (i in 1..30) {
                    val weekResponse = Jsoup.connect(baseUrl)
                        .method(Connection.Method.POST).data(RequestParams.buildCourseParams(null, null, i.toString(), dm, userBean))
                        .execute()
                    val jsonObj = JsonParser.parseString(weekResponse.body().trim()).asJsonObject
                    // "week1".."week7" 对应一周中的每一天
                    for (j in 1..7) {
                        try {
                            // A missing day key gives null and the loop over it throws; the inner
                            // catch skips only that day, and a bad element drops just the rest of
                            // that day.
                            val subJsonArray = jsonObj.getAsJsonArray("week$j")
                            for (element in subJsonArray) {
                                val bean: QingGuoLessonBean = Gson().fromJson(element, LessonListToken().type)
                                // The JSON groups lessons under a key per day rather than in a
                                // field, so the day number j is copied onto each bean.
                                bean.dayOfWeek = j
                                // A lesson returned in several weeks is added once per week; no
                                // deduplication happens here.
                                lessonBeanList.add(bean)
                            }
                        } catch (ignored: Exception) {
                        }
                    }
                }
                // Saving begins only after all 30 weeks are gathered; an exception thrown while
                // saving is also reported through onFailure.
                CourseSaver.saveLessons(TimetableRepository(context), lessonBeanList, loginCallBack, context, fragmentManager)
            } catch (error: Exception) {
                loginCallBack.onFailure(error.toString())
            }
        }

        private class LessonListToken : TypeToken<QingGuoLessonBean?>()
    }
}
