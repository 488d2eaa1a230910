/*
 * Shows the welcome pages in a ViewPager backed by MainPagerAdapter, with no title, and sets a
 * white status bar before initViewPager makes the status bar transparent.
 */
package com.peldevia.lnuplus.ui.activity

import android.graphics.Color
import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import app.view.ids.ViewIds
import app.ui.adapter.MainPagerAdapter
import app.crypto.StatusBarUtils
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.base.BaseActivity

class WelcomeActivity : BaseActivity() {

    private fun initViewPager() {

        //透明状态栏
        StatusBarUtils.setTransparentStatusBar(window)

        // The adapter uses this activity's supportFragmentManager, so the pages' fragments are
        // managed by this activity.
        findViewById<ViewPager>(ViewIds.welcome_viewPager).adapter = MainPagerAdapter(supportFragmentManager)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        setNoTitle()
        StatusBarUtils.setStatusBarColor(this, Color.WHITE)
        initViewPager()
    }
}
