/*
 * Tests ShortCutActivity. Its recycler offers each function with an add/remove button, and chosen
 * functions are saved to the short_cut preference as name#key* entries and published as dynamic
 * launcher shortcuts. Built-in functions use a number as key. The remote function taken from
 * InitData.functionList uses its URL as key and as shortcut id. start() idles the main looper so
 * that rows are bound before buttons are looked up. The last test covers WebViewActivity, which
 * the remote shortcut opens.
 */
package com.peldevia.lnuplus.ui.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.widget.Button
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.ui.adapter.ShortcutAdapter
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.model.InitData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * A tall screen, so that rows down to position 8 are laid out; findViewHolderForAdapterPosition
 * only finds laid-out rows, and button() would throw on a missing one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class ShortCutActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
    private val notice = "http://notice.example/s/notice?from=app&page=1"

    @Before
    fun setUp() {
        TestData.freshDatabase()
        // One remote function, which the tests find at row position 8, after the built-in rows.
        InitData.functionList = arrayListOf(arrayListOf("校园通知", notice))
    }

    private fun start(): ShortCutActivity {
        val activity = Robolectric.buildActivity(ShortCutActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        return activity
    }

    /**
     * Returns the add/remove button of the row at that adapter position. It throws if that row is
     * not laid out.
     */
    private fun button(activity: ShortCutActivity, position: Int): Button =
        activity.findViewById<RecyclerView>(R.id.shortcut_recycler).findViewHolderForAdapterPosition(position)!!
            .itemView.findViewById(R.id.shortcut_button)

    @Test
    fun chosenFunctionsBecomeLauncherShortcutsAndAFifthIsRefused() {
        val activity = start()
        // The score look-up (6) is chosen by default; add the timetable settings, help and a remote function.
        for (position in listOf(1, 2, 8)) button(activity, position).performClick()
        assertEquals("移除", button(activity, 8).text)
        // Entries follow the order they were chosen: the default score look-up (key 6) first, then
        // positions 1, 2 and 8.
        val saved = "成绩查询#6*课表设置#2*常见问题#3*校园通知#$notice*"
        assertEquals(saved, prefs.getString("short_cut", null))

        // Position 6 is unchosen, and adding it would make a fifth entry. A dialog refuses it, so
        // the label stays add and the saved value does not change.
        button(activity, 6).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("添加", button(activity, 6).text)
        assertEquals(saved, prefs.getString("short_cut", null))
        val message = ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message).text
        assertEquals("Shortcut最多只能添加四个功能，请移除一些后再试", message.toString())

        // Maps each dynamic shortcut's id to its intent. Built-in functions have fixed ids, while
        // the remote one is keyed by its URL and passes url and title extras to WebViewActivity.
        val shortcuts = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.associate { it.id to it.intent!! }
        assertEquals(setOf("SearchScore", "TimetableSetting", "WebView1", notice), shortcuts.keys)
        assertEquals(SearchScoreActivity::class.java.name, shortcuts["SearchScore"]!!.component!!.className)
        assertEquals(TimetableSettingActivity::class.java.name, shortcuts["TimetableSetting"]!!.component!!.className)
        assertEquals(WebViewActivity::class.java.name, shortcuts["WebView1"]!!.component!!.className)
        assertEquals(WebViewActivity::class.java.name, shortcuts[notice]!!.component!!.className)
        assertEquals(notice, shortcuts[notice]!!.getStringExtra("url"))
        assertEquals("校园通知", shortcuts[notice]!!.getStringExtra("title"))
    }

    @Test
    fun reboundRowOfAnUnchosenFunctionShowsAdd() {
        val recycler = start().findViewById<RecyclerView>(R.id.shortcut_recycler)
        val adapter = recycler.adapter as ShortcutAdapter
        // A holder made by hand and bound twice. This shows that binding sets the label from the
        // new row rather than keeping the previous row's label.
        val holder = adapter.createViewHolder(recycler, 0)
        // Position 5 holds the score look-up, which is chosen by default.
        adapter.bindViewHolder(holder, 5)
        assertEquals("移除", holder.button.text)
        adapter.bindViewHolder(holder, 6)
        assertEquals("添加", holder.button.text)
    }

    @Test
    fun savedRemoteShortcutIsKeptWhileTheFunctionListIsNotLoaded() {
        // With no function list loaded, the saved remote entry has no matching row, yet it must
        // not be dropped from the preference.
        InitData.functionList = null
        prefs.edit().putString("short_cut", "校园通知#$notice*").commit()
        val activity = start()
        assertNull(activity.supportFragmentManager.findFragmentByTag("shortcut"))
        // Here position 1 adds the timetable settings entry after the kept remote entry.
        button(activity, 1).performClick()
        assertEquals("校园通知#$notice*课表设置#2*", prefs.getString("short_cut", null))
    }

    @Test
    fun nightModeCardsGetTheNightColour() {
        prefs.edit().putBoolean("night", true).commit()
        val card = start().findViewById<RecyclerView>(R.id.shortcut_recycler).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<CardView>(R.id.shortcut_card)
        // With the night preference set, the first row's card background uses colorBlackDark.
        assertEquals(app.getColor(R.color.colorBlackDark), card.cardBackgroundColor.defaultColor)
    }

    @Test
    fun webViewActivityLoadsTheStandInPageAndOpensItInTheBrowser() {
        // Started only here, because this is the only test that loads a page.
        standin.StandInServer.start()
        val intent = Intent(app, WebViewActivity::class.java).putExtra("title", "校园通知").putExtra("url", notice)
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val toolbar = activity.getToolbar()
        // Until loading reaches progress 100, the toolbar shows a loading title. At 100 it shows
        // the title extra from the intent.
        assertEquals("加载也是一种态度...", toolbar.title)
        val x5 = activity.findViewById<com.tencent.smtt.sdk.WebView>(R.id.webview)
        // Under Robolectric the SDK view wraps a platform WebView, whose shadow reports the last
        // loaded URL and the chrome client.
        val webView = x5.view as android.webkit.WebView
        assertEquals(notice, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        shadowOf(webView).webChromeClient!!.onProgressChanged(webView, 100)
        assertEquals("校园通知", toolbar.title)

        // The browser menu item starts an ACTION_VIEW intent carrying the page URL as its data.
        shadowOf(activity).clickMenuItem(R.id.menu_open_browser)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(notice, browser.dataString)
    }
}
