package app.common.core.util

import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

object WebViewHelper {
    /**
     * Settings shared by the app's web pages: JavaScript (the school pages' scripts and the
     * "local_obj" bridge need it), DOM storage, pages fitted to the screen with zoom, and links
     * opened inside the view instead of the system browser.
     */
    fun setup(webView: WebView) {
        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        // This lets page scripts call window.open without a user tap.
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.domStorageEnabled = true
        settings.useWideViewPort = true
        // Together with useWideViewPort, a page is laid out at its own width and then zoomed out
        // to fit the screen.
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        // Pinch zoom works, but the on-screen zoom buttons stay hidden.
        settings.displayZoomControls = false
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        // 学校网站常混用http和https资源
        settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webView.setWebViewClient(WebViewClient())
    }
}
