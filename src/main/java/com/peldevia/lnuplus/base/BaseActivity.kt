/*
 * Base class for the app's activities, combining preference-driven theming, a shared toolbar
 * layout and cleanup when the last activity closes. onCreate reads the "night" flag and either
 * switches to night mode or calls applyTheme, so color and darkColor are set before any subclass
 * builds its views. setContentView places each subclass layout inside layout_base and wires its
 * base_toolbar; the title and visibility helpers only work after that call. A static activityCount
 * tracks live instances; when it reaches zero, onDestroy exports lesson JSON and tells every
 * stored widget to reload its lesson list.
 */
package com.peldevia.lnuplus.base

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.crypto.LessonFileManager
import androidx.appcompat.app.AppCompatDelegate
import com.peldevia.lnuplus.R

open class BaseActivity : AppCompatActivity() {

    /**
     * Accent colour for the current theme; stays 0 if the stored theme falls outside the handled
     * values.
     */
    var color: Int = 0
    var darkColor: Int = 0
    var isNight: Boolean = false

    companion object {
        // Number of live activities; widgets are refreshed when the last one is destroyed
        private var activityCount = 0
    }

    fun setupToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        // The toolbar title colour comes from colorBackground, not from the theme accent.
        toolbar.setTitleTextColor(resources.getColor(R.color.colorBackground))
        // The navigation arrow finishes the activity, running any shared-element return
        // transition.
        toolbar.setNavigationOnClickListener {
            supportFinishAfterTransition()
        }
    }

    fun getToolbar(): Toolbar {
        return findViewById(R.id.base_toolbar)
    }

    fun applyTheme() {

        val sp =
            getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
        // The theme is stored as a string, so a default of "5" selects yellow; a non-numeric value
        // makes toInt throw, and any number outside 1 to 7 matches no branch, leaving the theme
        // and both colours unchanged.
        when (sp.getString("theme", "5")?.toInt()) {
            1 -> {
                setTheme(R.style.AppTheme_BlackRed)
                color = resources.getColor(R.color.colorRed)
                darkColor = resources.getColor(R.color.colorRedDark)
            }
            2 -> {
                setTheme(R.style.AppTheme_BlackBlue)
                color = resources.getColor(R.color.colorBlue)
                darkColor = resources.getColor(R.color.colorBlueDark)
            }
            3 -> {
                setTheme(R.style.AppTheme_BlackGreen)
                color = resources.getColor(R.color.colorGreen)
                darkColor = resources.getColor(R.color.colorGreenDark)
            }
            4 -> {
                setTheme(R.style.AppTheme_BlackPink)
                color = resources.getColor(R.color.colorPink)
                darkColor = resources.getColor(R.color.colorPinkDark)
            }
            5 -> {
                setTheme(R.style.AppTheme_BlackYellow)
                color = resources.getColor(R.color.colorYellow)
                darkColor = resources.getColor(R.color.colorYellowDark)
            }
            6 -> {
                setTheme(R.style.AppTheme_BlackBlueGrey)
                color = resources.getColor(R.color.colorBlueGrey)
                darkColor = resources.getColor(R.color.colorBlueGreyDark)
            }
            7 -> {
                setTheme(R.style.AppTheme_BlackBrown)
                color = resources.getColor(R.color.colorBrown)
                darkColor = resources.getColor(R.color.colorBrownDark)
            }
        }
    }

    /**
     * Night mode always returns 1, whatever is saved; otherwise the stored value is returned,
     * defaulting to 3.
     */
    fun getTimetableTheme(): Int? {
        if (isNight)
            return 1
        val sp =
            getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
        return sp?.getInt("timetable_theme", 3)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each instance adds one here and removes one in onDestroy, so the count is the number of
        // created but not yet destroyed activities.
        activityCount++
        val sp =
            getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
        isNight = sp.getBoolean("night", false)
        // Night mode skips applyTheme, so both colours are set here.
        if (isNight) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            color = resources.getColor(R.color.colorBlackDark)
            darkColor = resources.getColor(R.color.colorBlackDark)
        } else {
            applyTheme()
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        activityCount--
        if (activityCount == 0) {
            // Runs only when no activity of this type remains alive.
            LessonFileManager.exportLessonJson(this)
            val preferences = applicationContext.getSharedPreferences(
                "widget_id",
                Context.MODE_PRIVATE
            )
            val appWidgetManager = AppWidgetManager.getInstance(applicationContext)
            val all = preferences.all
            // Every key in "widget_id" is taken as holding a widget id; a key that holds no Int
            // value reads as 0.
            for (key in all.keys) {
                val appWidgetId = preferences.getInt(key, 0)
                // Makes the widget's collection view lesson_list_view reload its data.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lesson_list_view)
            }
        }
    }

    /**
     * The subclass layout is given match-parent params before it is added to base_container, so it
     * fills the area the base layout leaves around the toolbar.
     */
    override fun setContentView(layoutResID: Int) {
        val activityLayout: View =
            LayoutInflater.from(this).inflate(layoutResID, null, false)
        val baseLayout: View =
            LayoutInflater.from(this).inflate(R.layout.layout_base, null, false)
        activityLayout.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        baseLayout.findViewById<RelativeLayout>(R.id.base_container).addView(activityLayout)
        window.setContentView(baseLayout)
        // The toolbar is set up only after the wrapped layout becomes the window content, so
        // base_toolbar can be found.
        setupToolbar(baseLayout.findViewById(R.id.base_toolbar))
    }

    fun setNoTitle() {
        // The safe call means this does nothing if no base layout is present.
        findViewById<Toolbar>(R.id.base_toolbar)?.visibility = View.GONE
    }

    /**
     * Unlike setNoTitle, there is no null check, so this needs setContentView to have run first.
     */
    fun setShowTitle() {
        (findViewById<Toolbar>(R.id.base_toolbar)).visibility = View.VISIBLE
    }

    /**
     * The title goes on the base toolbar, whose built-in title display setupToolbar turns off.
     */
    override fun setTitle(title: CharSequence?) {
        (findViewById<Toolbar>(R.id.base_toolbar)).title = title
    }
}
