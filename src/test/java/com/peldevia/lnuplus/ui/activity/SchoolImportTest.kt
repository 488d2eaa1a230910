/*
 * Each test builds the school chooser or a school web page through Robolectric and advances the
 * main looper with idle or waitFor instead of fixed waits. Chooser tests check the built-in list,
 * side-bar jumps and the list fetched from the service. Page tests call the page's registered
 * bridge object directly with HTML, then check toasts, result codes and stored lessons. Result
 * codes travel from the page (25) to the chooser (2) to the timetable screen, which then shows the
 * imported lesson. The companion's webPage, bridge and waitFor are shared with
 * SchoolPageTypesTest.
 */
package com.peldevia.lnuplus.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.fragment.TimetableScreen
import app.view.ids.ViewIds
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.room.TimetableDatabase
import com.peldevia.lnuplus.view.WaveSideBarView
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.sdk.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Import from school websites: the school list (LoadSchoolLessonChooseActivity, opened by the
 * Today tab's button_school_login / button_qingguo_login), the school's page in the web view and
 * its "local_obj" bridge, which the page's script calls with the page's HTML.
 */
@RunWith(RobolectricTestRunner::class)
class SchoolImportTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestData.freshDatabase()
        // Clearing the global list keeps lessons from an earlier test out of the timetable checks.
        InitData.lessonList = null
    }

    private fun chooser(intent: Intent): LoadSchoolLessonChooseActivity {
        val chooser = Robolectric.buildActivity(LoadSchoolLessonChooseActivity::class.java, intent).setup().get()
        // The list may be filled after the screen starts, as the service-backed one is, so the
        // helper waits until row 0 has a view holder.
        waitFor { chooser.findViewById<RecyclerView>(ViewIds.load_recycler).findViewHolderForAdapterPosition(0) != null }
        return chooser
    }

    private fun rows(chooser: LoadSchoolLessonChooseActivity): RecyclerView = chooser.findViewById(ViewIds.load_recycler)

    private fun row(chooser: LoadSchoolLessonChooseActivity, name: String): Button =
        TestData.texts(rows(chooser)).indexOf(name).let { rows(chooser).getChildAt(it) as Button }

    private fun firstShown(chooser: LoadSchoolLessonChooseActivity): String {
        val position = (rows(chooser).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        return (rows(chooser).findViewHolderForAdapterPosition(position)!!.itemView as Button).text.toString()
    }

    private fun touchLetter(chooser: LoadSchoolLessonChooseActivity, index: Int, action: Int) {
        val bar = chooser.findViewById<WaveSideBarView>(ViewIds.sidebar)
        // The bar has 27 equal letter slots, and the touch lands in the middle of slot [index]. On
        // a 270 px bar, index 8 gives 270 × 8.5 / 27 = 85.
        val y = bar.height * (index + 0.5f) / 27
        // x is 5 px inside the right edge, where the letters are drawn.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.width - 5f, y, 0))
        idle()
    }

    @Test
    fun builtInSchoolsListAndTheSideBarJumpsToALetter() {
        val chooser = chooser(Intent(app, LoadSchoolLessonChooseActivity::class.java).putExtra("is_qg", false))
        assertEquals("选择院校", chooser.getToolbar().title)
        // The built-in list has 29 schools, with the generic systems at the top.
        assertEquals(29, rows(chooser).adapter!!.itemCount)
        assertEquals("通用正方教务管理1", firstShown(chooser))

        // Slot 8 is H, counting ☆ as 0.
        touchLetter(chooser, 8, MotionEvent.ACTION_DOWN) // H
        assertEquals("华中农业大学", firstShown(chooser))
        // Moving the same touch up to ☆ scrolls back to position 0.
        touchLetter(chooser, 0, MotionEvent.ACTION_MOVE) // ☆: the generic systems
        assertEquals(0, (rows(chooser).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun qingGuoSchoolsComeFromTheServiceAndOpenTheQingGuoLogin() {
        standin.StandInServer.start()
        // The plain intent, without extras, lists the QingGuo schools
        val chooser = chooser(Intent(app, LoadSchoolLessonChooseActivity::class.java))
        // An intent without the "is_qg" extra gives the service's list rather than the built-in
        // one.
        assertEquals(listOf("辽宁大学", "沈阳大学", "沈阳师范大学"), TestData.texts(rows(chooser)))

        row(chooser, "沈阳大学").performClick()
        val started = shadowOf(chooser).nextStartedActivityForResult
        assertEquals(SuperLoginActivity::class.java.name, started.intent.component!!.className)
        // The chosen school's code travels in the "qingguo" extra, and the login is started with
        // request code 24.
        assertEquals("11035", started.intent.getStringExtra("qingguo"))
        assertEquals(24, started.requestCode)
    }

    @Test
    fun schoolPageSentThroughTheBridgeShowsInTheTimetable() {
        val main = TimetableScreen.open()
        val choice = TimetableScreen.chooseImport(main, R.id.button_school_login)
        val chooser = chooser(choice)
        // The A slot brings 安徽大学 into the laid-out rows before row() looks it up.
        touchLetter(chooser, 1, MotionEvent.ACTION_DOWN) // A
        row(chooser, "安徽大学").performClick()
        val started = shadowOf(chooser).nextStartedActivityForResult
        assertEquals(24, started.requestCode)
        // The web page is built from the exact intent the chooser started.
        val page = Robolectric.buildActivity(LoadSchoolLessonWebViewActivity::class.java, started.intent).setup().get()
        ShadowLooper.idleMainLooper()
        // The page opens with the login message shown in a dialog.
        assertTrue(dialogTexts(page).contains(app.getString(R.string.login_message)))
        val web = page.findViewById<WebView>(R.id.webview_school)
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals("https://jwxt2.ahu.edu.cn/", shadowOf(web.view as android.webkit.WebView).lastLoadedUrl)

        page.findViewById<View>(R.id.fab_toload).performClick()
        // The button loads a javascript: URL that calls the bridge. Robolectric's web view runs no
        // script, so the next step calls showSource directly.
        assertTrue(shadowOf(web.view as android.webkit.WebView).lastLoadedUrl.contains("window.local_obj.showSource("))
        // What the injected script hands over: the page's HTML (the ZF timetable)
        bridge(page).showSource("<body><table id=\"Table1\"><tr><td>第1节</td>" +
                "<td>高等数学<br>周二第1,2节{第1-30周}<br>张三<br>教101</td></tr></table></body>")
        // A readable timetable sets result 25 and closes the page.
        assertEquals(25, shadowOf(page).resultCode)
        assertTrue(page.isFinishing)
        // Passing 25 back makes the chooser set result 2 and finish.
        shadowOf(chooser).receiveResult(started.intent, 25, null)
        assertEquals(2, shadowOf(chooser).resultCode)
        assertTrue(chooser.isFinishing)

        // The lessons are stored in the background, so the test waits for rows before checking
        // them.
        waitFor { storedNames().isNotEmpty() }
        assertEquals(listOf("高等数学"), storedNames())
        shadowOf(main).receiveResult(choice, 2, null)
        assertTrue(TimetableScreen.shown(main).contains("高等数学"))
    }

    @Test
    fun newQiangZhiOpensTheTimetableOfTheSiteLoggedInThenSendsIt() {
        // The generic row starts on a placeholder page; the user goes to the school's site and logs in
        val page = webPage("XQZ")
        val web = page.findViewById<WebView>(R.id.webview_school)
        web.loadUrl("http://125.223.232.67/jsxsd/framework/xsMain.jsp")
        // On a page other than the timetable, the button loads the site's timetable list instead.
        // It keeps the host of the page the user reached and replaces the path.
        page.findViewById<View>(R.id.fab_toload).performClick()
        assertEquals("http://125.223.232.67/jsxsd/xskb/xskb_list.do", shadowOf(web.view as android.webkit.WebView).lastLoadedUrl)
        // Robolectric loads no pages, so the page-finished callback is called by hand, and that is
        // what raises the toast.
        web.webViewClient.onPageFinished(web, web.url)
        assertEquals("已经跳转到课表界面，请检查导入学期后再次点击该按钮", ShadowToast.getTextOfLatestToast())
        // Once the timetable page has loaded, a second click injects the bridge script.
        page.findViewById<View>(R.id.fab_toload).performClick()
        assertTrue(shadowOf(web.view as android.webkit.WebView).lastLoadedUrl.contains("window.local_obj.showSource("))
    }

    @Test
    fun pageWithoutATimetableReportsFailureAndKeepsTheOldLessons() {
        TimetableDatabase.getDatabase(app).timetableDao().insertLessons(TestData.lesson("1", "旧课程", 1, 1, 2))
        val page = webPage("ZF")
        // A login form with no timetable gives "没有找到课程".
        bridge(page).showSource("<body><form><input name=\"yhm\"><input name=\"mm\" type=\"password\"></form></body>")
        assertEquals("没有找到课程", ShadowToast.getTextOfLatestToast())
        // A timetable that doesn't read
        bridge(webPage("ZNMZ")).showSource("<div class=\"mtt_arrange_item\"><div class=\"mtt_item_kcmc\">民族理论</div>" +
                "<div class=\"mtt_item_room\">待定</div></div>")
        assertEquals("解析课表失败", ShadowToast.getTextOfLatestToast())
        // On failure the page stays open and no result is sent.
        assertFalse(page.isFinishing)
        assertEquals(listOf("旧课程"), storedNames())
    }

    @Test
    fun pageConfirmShowsAsADialogAndAnswersThePage() {
        val page = webPage("ZF")
        val answers = ArrayList<String>()
        val result = object : JsResult {
            override fun confirm() { answers.add("confirm") }
            override fun cancel() { answers.add("cancel") }
        }
        val web = page.findViewById<WebView>(R.id.webview_school)
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            // Returning true means the page's confirm is handled by the app's own dialog. Each
            // pass opens a new dialog and answers it with one button.
            assertTrue(web.webChromeClient.onJsConfirm(web, web.url, "确定退出登录吗？", result))
            ShadowLooper.idleMainLooper()
            // The newest dialog fragment is the one the latest confirm opened.
            val dialog = page.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().dialog as AlertDialog
            assertEquals("确定退出登录吗？", dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text)
            dialog.getButton(button).performClick()
            ShadowLooper.idleMainLooper()
        }
        // The positive button answers confirm and the negative one answers cancel, in the loop's
        // order.
        assertEquals(listOf("confirm", "cancel"), answers)
    }

    private fun dialogTexts(page: LoadSchoolLessonWebViewActivity) = page.supportFragmentManager.fragments
        .filterIsInstance<DialogFragment>().map { it.dialog!!.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString() }

    private fun storedNames() = TimetableDatabase.getDatabase(app).timetableDao().getAllLessons().map { it.lessonName }

    companion object {
        /**
         * The "bundle" extra carries the start URL and the page type. SchoolPageTypesTest shows
         * each type taking its own HTML format.
         */
        fun webPage(type: String): LoadSchoolLessonWebViewActivity {
            val bundle = android.os.Bundle().apply {
                putString("url", "http://jw.school.example/")
                putString("type", type)
            }
            val app = RuntimeEnvironment.getApplication()
            return Robolectric.buildActivity(LoadSchoolLessonWebViewActivity::class.java,
                Intent(app, LoadSchoolLessonWebViewActivity::class.java).putExtra("bundle", bundle)).setup().get()
        }

        /** The object the page's script reaches as window.local_obj. */
        fun bridge(page: LoadSchoolLessonWebViewActivity): LoadSchoolLessonWebViewActivity.SourceBridge {
            // The SDK web view wraps an Android WebView, and Robolectric's shadow of that inner
            // view records the registered JavaScript interfaces.
            val web = page.findViewById<WebView>(R.id.webview_school).view as android.webkit.WebView
            return shadowOf(web).getJavascriptInterface("local_obj") as LoadSchoolLessonWebViewActivity.SourceBridge
        }

        /** Runs the main thread's due work and the next frames (layout). */
        fun idle() = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))

        /**
         * done() is checked before each 50 ms sleep and idle pass. After 30 seconds the assertion
         * fails with "timed out".
         */
        fun waitFor(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 30_000
            while (!done()) {
                assertTrue("timed out", System.currentTimeMillis() < end)
                Thread.sleep(50)
                idle()
            }
        }
    }
}
