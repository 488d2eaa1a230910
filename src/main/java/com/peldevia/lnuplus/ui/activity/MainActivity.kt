package com.peldevia.lnuplus.ui.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import app.common.core.util.ImageHelper
import app.crypto.BitmapBlur
import app.ui.adapter.LessonPagerAdapter
import app.network.UpdateChecker
import app.ui.adapter.TabPagerAdapter
import app.viewmodel.GeneralSettingsViewModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.base.BaseActivity

/**
 * The main screen: today, timetable and countdown tabs, switched by the bottom navigation.
 */
class MainActivity : BaseActivity() {
    private var timetableAdapter: LessonPagerAdapter? = null
    private lateinit var settings: GeneralSettingsViewModel

    fun setTimetableAdapter(adapter: LessonPagerAdapter) {
        timetableAdapter = adapter
    }

    /** After an import: the timetable tab's pages are built again from InitData.lessonList. */
    fun refreshTimetable() {
        timetableAdapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setNoTitle()
        settings = ViewModelProvider(this).get(GeneralSettingsViewModel::class.java)
        // No colour pool chosen yet (a fresh install): the default pool 0 is written first.
        if (settings.getColorBoxId() == -1) {
            settings.resetColorBox()
        }
        val viewPager = findViewById<ViewPager>(R.id.main_viewPager)
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = TabPagerAdapter(supportFragmentManager)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                bottomNavigationView.menu.getItem(position).isChecked = true
            }
        })
        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            viewPager.currentItem = when (item.itemId) {
                R.id.main_today -> 0
                R.id.main_table -> 1
                else -> 2
            }
            true
        }
        applyBackground()
        if (settings.isHideBottomNav()) {
            bottomNavigationView.visibility = View.GONE
        }
        viewPager.currentItem = settings.getDefaultScreen().toInt()
        if (settings.isShowUpdate()) {
            UpdateChecker(this, supportFragmentManager, false)
        }
    }

    /**
     * The background behind the tabs follows "timetable_theme" as TimetableSettingActivity's
     * preview draws it: 1 plain colour, 2 the default picture, 3 the daily picture, 4 the custom
     * picture, the pictures blurred by "background_mohu".
     */
    private fun applyBackground() {
        val background = findViewById<ImageView>(R.id.background)
        val blur = settings.getBackgroundBlur()
        when (getTimetableTheme()) {
            1 -> background.setImageDrawable(resources.getDrawable(
                if (isNight) R.color.backgroundColorNightOf_randerview_main_viewpager
                else R.color.backgroundColor_randerview_main_viewpager))
            2 -> background.setImageBitmap(BitmapBlur.blur(this,
                BitmapFactory.decodeResource(resources, R.drawable.raw_default),
                (25 * (blur / 100.0)).toFloat()))
            3 -> ImageHelper.loadDailyImage(this, background, true, blur)
            4 -> ImageHelper.loadCustomImage(this, background, blur)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 27: TimetableThemeActivity changed the theme or the blur
        if (resultCode == 27) {
            applyBackground()
        }
    }
}
