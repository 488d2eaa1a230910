/*
 * Loads the url passed in the launching intent into a WebView set up by WebViewHelper. A
 * placeholder title stays until loading reaches 100 percent, then the title extra replaces it. A
 * menu item hands the same url to an external browser.
 */
package com.peldevia.lnuplus.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import app.view.ids.ViewIds
import app.crypto.StatusBarUtils
import app.common.core.util.WebViewHelper
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.base.BaseActivity
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import es.dmoral.toasty.Toasty

class WebViewActivity : BaseActivity() {
    /**
     * Both values stay null when the intent has no extras or lacks the key.
     */
    private var url: String? = null
    private var toolbarTitle: String? = null
    private fun readIntentExtras() {
        val extras = intent.extras
        url = extras?.getString("url")
        toolbarTitle = extras?.getString("title")
    }

    private fun setupWebView() {
        StatusBarUtils.setStatusBarColor(this, color)
        title = "加载也是一种态度..."
        WebViewHelper.setup(findViewById(ViewIds.webview))
        findViewById<WebView>(ViewIds.webview).setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Only full progress swaps in the title extra, which may be null.
                if (newProgress == 100) {
                    title = toolbarTitle
                }
            }
        })

        // 加载需要显示的网页
        findViewById<WebView>(ViewIds.webview).loadUrl(url)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        readIntentExtras()
        setupWebView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_webview, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_open_browser -> {
                try {
                    //调用系统默认的浏览器
                    val intent = Intent(Intent.ACTION_VIEW)
                    // A missing url, or no app able to handle the view intent, lands in the catch
                    // block, which shows the exception text in an error toast.
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                } catch (e: Exception) {
                    Toasty.error(
                        this,
                        "$e 打开浏览器失败~"
                    ).show()
                }
            }
        }
        // Returns true for every item, so no selection is passed on to the superclass.
        return true
    }
}
