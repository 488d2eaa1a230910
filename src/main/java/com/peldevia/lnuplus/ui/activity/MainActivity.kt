package com.peldevia.lnuplus.ui.activity

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import app.ui.adapter.LessonPagerAdapter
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

    fun setTimetableAdapter(adapter: LessonPagerAdapter) {
        timetableAdapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setNoTitle()
        val settings = ViewModelProvider(this).get(GeneralSettingsViewModel::class.java)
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
    }
}
