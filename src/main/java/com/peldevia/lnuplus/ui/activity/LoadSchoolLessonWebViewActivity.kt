/*
 * Hosts a WebView where the user signs in to a school's teaching system. Tapping the floating
 * button injects JavaScript that hands the page's HTML back through the local_obj bridge so it can
 * be imported as a timetable. setupPage reads the launching intent's bundle. Its url is loaded
 * first, and on each tap its type chooses whether the current page is extracted at once or the
 * view first moves to a timetable page and extracts once that load finishes. Web confirm dialogs
 * are shown as MessageDialog with the two click listeners, and SourceBridge passes the HTML and
 * type to TimetableImporter.
 */
package com.peldevia.lnuplus.ui.activity

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.webkit.JavascriptInterface

import androidx.appcompat.widget.AppCompatEditText

import com.peldevia.lnuplus.R
import app.callback.LoginResultCallback
import app.lesson.dialog.CustomViewDialog
import app.lesson.dialog.MessageDialog
import app.crypto.StatusBarUtils
import app.crypto.TimetableImporter
import app.common.core.util.WebViewHelper

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.peldevia.lnuplus.base.BaseActivity
import com.peldevia.lnuplus.model.room.TimetableRepository
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import es.dmoral.toasty.Toasty

class LoadSchoolLessonWebViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setupPage, because every step there looks up the WebView
        // and button by id.
        setContentView(R.layout.fragment_load_school_lesson)
        setupPage()
    }

    fun setupPage() {
        title = "登录"
        StatusBarUtils.setStatusBarColor(this, color)
        // This login notice sets no button listeners, so it only informs the user and does not
        // hold back the page load below.
        MessageDialog.newInstance(
            "提示",
            resources.getString(R.string.login_message),
            false,
            null,
            null
        ).show(supportFragmentManager, "")
        // Launch contract: the intent must carry a bundle extra named bundle, holding a url string
        // for the first page and a type string that selects the extraction branch. Without the
        // bundle, the !! throws and setup stops here.
        val bundle: Bundle = intent.getBundleExtra("bundle")!!
        WebViewHelper.setup(findViewById(R.id.webview_school))
        // The bridge name local_obj must match window.local_obj in every injected script below.
        // Renaming either side breaks every import path.
        findViewById<WebView>(R.id.webview_school).addJavascriptInterface(SourceBridge(), "local_obj")
        findViewById<WebView>(R.id.webview_school).setWebChromeClient(object : WebChromeClient() {
            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                message ?: throw NullPointerException()
                // The page's confirm() waits until this JsResult is settled. The positive listener
                // confirms it and the negative one cancels the same result, so the page sees the
                // user's choice.
                MessageDialog.newInstance(
                    "来自网页的提示",
                    message,
                    false,
                    ConfirmClickListener(result),
                    CancelClickListener(result)
                ).show(supportFragmentManager, "")
                // Returning true tells the WebView that the app handles the dialog itself, so the
                // page keeps waiting on the JsResult given to the listeners.
                return true
            }
        })
        // The bundle url is loaded first. Every extraction below depends on the session the user
        // opens on this page.
        findViewById<WebView>(R.id.webview_school).loadUrl(bundle.getString("url"))
        // Each school type either extracts the current page directly or first navigates to its timetable page
        findViewById<ExtendedFloatingActionButton>(R.id.fab_toload).setOnClickListener {
            // The type is read from the bundle again on every tap. A null or unlisted type falls
            // to else, and the tap does nothing.
            when (bundle.getString("type")) {
                "YMK" -> {
                    findViewById<WebView>(R.id.webview_school).run {
                        // Extract in place: innerHTML of the html element gives the head and body
                        // markup without the html tag itself, passed to the bridge as one string.
                        loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);")
                    }
                }
                "SCGCZYJS" -> {
                    findViewById<WebView>(R.id.webview_school).run {
                        loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);")
                    }
                }
                "ZNMZ" -> {
                    findViewById<WebView>(R.id.webview_school).run {
                        loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);")
                    }
                }
                "CQYD" -> {
                    findViewById<WebView>(R.id.webview_school).run {
                        loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);")
                    }
                }
                "ZF" -> {
                    findViewById<WebView>(R.id.webview_school).run {
                        // Besides the main page, the script appends the outerHTML of each iframe
                        // document and then each frame document, in document order, so a timetable
                        // drawn inside a frame also reaches the importer. With no frames, both
                        // additions are empty strings.
                        loadUrl("javascript:var ifrs=document.getElementsByTagName(\"iframe\");var iframeContent=\"\";for(var i=0;i<ifrs.length;i++){iframeContent=iframeContent+ifrs[i].contentDocument.body.parentElement.outerHTML;}\n" +
                                "var frs=document.getElementsByTagName(\"frame\");var frameContent=\"\";for(var i=0;i<frs.length;i++){frameContent=frameContent+frs[i].contentDocument.body.parentElement.outerHTML;}\n" +
                                "window.local_obj.showSource(document.getElementsByTagName('html')[0].innerHTML + iframeContent + frameContent);"
                        )
                    }
                }
                "ZF1" -> {
                    findViewById<WebView>(R.id.webview_school).run {
                        // Same script as the ZF branch.
                        loadUrl(
                            "javascript:var ifrs=document.getElementsByTagName(\"iframe\");var iframeContent=\"\";for(var i=0;i<ifrs.length;i++){iframeContent=iframeContent+ifrs[i].contentDocument.body.parentElement.outerHTML;}\n" +
                                    "var frs=document.getElementsByTagName(\"frame\");var frameContent=\"\";for(var i=0;i<frs.length;i++){frameContent=frameContent+frs[i].contentDocument.body.parentElement.outerHTML;}\n" +
                                    "window.local_obj.showSource(document.getElementsByTagName('html')[0].innerHTML + iframeContent + frameContent);"
                        )
                    }
                }
                "XZF" -> {
                    findViewById<WebView>(R.id.webview_school).run {
                        loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);")
                    }
                }
                "QZ" -> {
                    findViewById<WebView>(R.id.webview_school).run {
                        loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);")
                    }
                }
                "SX" -> {
                    findViewById<WebView>(R.id.webview_school).run {
                        // Navigate, then extract: the tap loads the timetable page, and the
                        // WebViewClient set next injects the extraction script when that load
                        // finishes. The client stays installed, so every later finished load in
                        // this view sends its HTML again.
                        loadUrl("http://210.42.38.26:84/jwc_glxt/Course_Choice/Stu_Course_Query.aspx")
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(webView: WebView?, s: String?) {
                                super.onPageFinished(webView, s)
                                findViewById<WebView>(R.id.webview_school).run {
                                    loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);")
                                }
                            }
                        }
                    }
                }
                "SDJTXY" -> {
                    findViewById<WebView>(R.id.webview_school).run {
                        loadUrl("https://wwebvpn.sdjtu.edu.cn/http/77726476706e69737468656265737421a1ae13d27666301e2c5ddae2c90377/jsxsd/xskb/xskb_list.do")
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(webView: WebView?, s: String?) {
                                super.onPageFinished(webView, s)
                                // Two-tap flow: the first tap only navigates. Once the page
                                // finishes, a toast asks the user to check the term and tap again.
                                Toasty.success(
                                    this@LoadSchoolLessonWebViewActivity,
                                    "已经跳转到课表界面，请检查导入学期后再次点击该按钮"
                                ).show()
                                // The button's listener is replaced, so the second tap extracts
                                // the page in view without navigating. From then on, the when
                                // dispatch is no longer reached in this activity.
                                this@LoadSchoolLessonWebViewActivity.findViewById<ExtendedFloatingActionButton>(
                                    R.id.fab_toload
                                )
                                    .setOnClickListener {
                                        this@LoadSchoolLessonWebViewActivity.findViewById<WebView>(
                                            R.id.webview_school
                                        )
                                            .run {
                                                loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);")
                                            }
                                    }
                            }
                        }
                    }
                }
                "SW" -> {
                    findViewById<WebView>(R.id.webview_school).run {
                        loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);")
                    }
                }
                "GDSYHG" -> {
                    // There is no navigation on this tap. The notice explains the term format, and
                    // its positive button opens an input dialog; the timetable URL is built only
                    // from the entered term.
                    MessageDialog.newInstance(
                        "请注意",
                        "广东石油化工学院解析无需手动跳转到课表界面，只需登录即可。但是需要手动输入导入的学期，输入格式：如2019学年的第二学期，输入201902，请务必输入正确！",
                        false,
                        { _, _ ->
                            val dialogView =
                                LayoutInflater.from(this@LoadSchoolLessonWebViewActivity)
                                    .inflate(R.layout.view_confirm, null, false)
                            // A counter length of 6 fits the format given in the notice: a
                            // four-digit year followed by a two-digit term, for example 201902.
                            dialogView.findViewById<TextInputLayout>(R.id.text_input).run {
                                hint = "请输入导入学期"
                                counterMaxLength = 6
                            }

                            CustomViewDialog.newInstance(
                                dialogView,
                                "请输入导入的学期",
                                false,
                                { _, _ ->
                                    try {
                                        // The entered text is parsed as an Int, so for 201902 the
                                        // URL below ends with xnxqdm=201902. Empty or non-numeric
                                        // text throws a NumberFormatException, which is caught
                                        // below, so nothing loads. Leading zeros are lost, for
                                        // example 0201 becomes 201, and the length is not checked
                                        // here.
                                        val term =
                                            dialogView.findViewById<AppCompatEditText>(R.id.edit_calender_time).text.toString()
                                                .toInt()
                                        findViewById<WebView>(R.id.webview_school).run {
                                            loadUrl("http://210.38.250.43/xsgrkbcx!xsAllKbList.action?xnxqdm=$term")
                                            // Set after loadUrl, this client still receives the
                                            // finish of that load and injects the same extraction
                                            // script as the plain branches.
                                            webViewClient = object : WebViewClient() {
                                                override fun onPageFinished(
                                                    webView: WebView?,
                                                    s: String?
                                                ) {
                                                    super.onPageFinished(webView, s)
                                                    findViewById<WebView>(R.id.webview_school).run {
                                                        loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);")
                                                    }
                                                }
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // On a parse failure the user gets an error toast and the
                                        // WebView stays on its current page.
                                        Toasty.error(
                                            this@LoadSchoolLessonWebViewActivity,
                                            "输入有问题呀~"
                                        ).show()
                                    }
                                },
                                null
                            ).show(supportFragmentManager, "")
                        },
                        null
                    ).show(supportFragmentManager, "")

                }
                "HNKJ" -> {
                    // The notice does not wait for a response: navigation to the timetable page
                    // starts right after it is shown.
                    MessageDialog.newInstance(
                        "请注意",
                        "湖南科技大学第一次点击导入可能提示未登录，此时只需要再登录一次并点击导入即可导入成功",
                        false,
                        null,
                        null
                    ).show(supportFragmentManager, "")
                    findViewById<WebView>(R.id.webview_school).run {
                        loadUrl("http://kdjw.hnust.cn:8080/kdjw/tkglAction.do?method=goListKbByXs&istsxx=no")
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(webView: WebView?, s: String?) {
                                super.onPageFinished(webView, s)
                                findViewById<WebView>(R.id.webview_school).run {
                                    loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);")
                                }
                            }
                        }
                    }
                }
                "NJSJJS" -> {
                    // Same navigate-then-extract pattern as the SX branch, with a client that
                    // stays installed.
                    findViewById<WebView>(R.id.webview_school).run {
                        loadUrl("http://222.193.112.78/jwc/Students/MyCourseScheduleTable.aspx")
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(webView: WebView?, s: String?) {
                                super.onPageFinished(webView, s)
                                findViewById<WebView>(R.id.webview_school).run {
                                    loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);")
                                }
                            }
                        }
                    }
                }
                "GLDZKJ" -> {
                    // Only the concatenated frame documents are sent, not the main page. A page
                    // without frame elements yields an empty string.
                    findViewById<WebView>(R.id.webview_school).run {
                        loadUrl("javascript:var frs=document.getElementsByTagName(\"frame\");var frameContent=\"\";for(var i=0;i<frs.length;i++){frameContent=frameContent+frs[i].contentDocument.body.parentElement.outerHTML;}\n" +
                                "window.local_obj.showSource(frameContent);")
                    }
                }
                "CQKJ" -> {
                    findViewById<WebView>(R.id.webview_school).run {
                        loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);")
                    }
                }
                "HBGY" -> {
                    findViewById<WebView>(R.id.webview_school).run {
                        // Same navigate-then-extract pattern as the SX branch.
                        loadUrl("http://run.hbut.edu.cn/ArrangeTask/MyselfSchedule")
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(webView: WebView?, s: String?) {
                                super.onPageFinished(webView, s)
                                findViewById<WebView>(R.id.webview_school).run {
                                    loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);")
                                }
                            }
                        }
                    }
                }
                "QZ1", "XQZ", "XQZ1" -> {
                    findViewById<WebView>(R.id.webview_school).run {
                        // The generic rows carry a placeholder start page: use the school site the user logged in to
                        loadUrl("${Uri.parse(url).run { "$scheme://$authority/" }}jsxsd/xskb/xskb_list.do")
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(webView: WebView?, s: String?) {
                                super.onPageFinished(webView, s)
                                // Same two-tap flow as the SDJTXY branch, shared by the three
                                // types in this branch.
                                Toasty.success(
                                    this@LoadSchoolLessonWebViewActivity,
                                    "已经跳转到课表界面，请检查导入学期后再次点击该按钮"
                                ).show()
                                this@LoadSchoolLessonWebViewActivity.findViewById<ExtendedFloatingActionButton>(
                                    R.id.fab_toload
                                )
                                    .setOnClickListener {
                                        this@LoadSchoolLessonWebViewActivity.findViewById<WebView>(
                                            R.id.webview_school
                                        )
                                            .run {
                                                loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);")
                                            }
                                    }
                            }
                        }
                    }
                }
                else -> {
                }
            }
        }

    }

    // Receives the page HTML from the injected JavaScript and imports the timetable from it
    inner class SourceBridge {
        /**
         * The annotation marks this method as callable from page script through the local_obj name
         * registered in setupPage.
         */
        @JavascriptInterface
        fun showSource(html: String) {
            // Each call builds a new TimetableRepository for this activity and passes the raw HTML
            // along with the type reread from the launching bundle. The importer therefore gets
            // the same type that chose the extraction script.
            TimetableImporter.import(
                TimetableRepository(this@LoadSchoolLessonWebViewActivity),
                html,
                object : LoginResultCallback {
                    override fun onSuccess() {
                        // The launching screen receives result code 25, and the activity then
                        // closes.
                        setResult(25)
                        finish()
                    }

                    override fun onFailure(status: String) {
                        // On failure the activity stays open and shows the status text as a toast,
                        // so the user can move to another page and tap again.
                        Toasty.info(this@LoadSchoolLessonWebViewActivity, status).show()
                    }
                },
                this@LoadSchoolLessonWebViewActivity,
                supportFragmentManager,
                intent.getBundleExtra("bundle")!!.getString("type")
            )
        }
    }
}
