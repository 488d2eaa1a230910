package com.peldevia.lnuplus.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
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
        if (settings.isHideBottomNav()) {
            bottomNavigationView.visibility = View.GONE
        }
        viewPager.currentItem = settings.getDefaultScreen().toInt()
        if (settings.isShowUpdate()) {
            UpdateChecker(this, supportFragmentManager, false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_appsetting, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_appsetting) {
            startActivity(Intent(this, AppSettingActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
