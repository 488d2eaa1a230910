package com.peldevia.lnuplus.ui.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.crypto.StatusBarUtils
import app.network.UpdateChecker
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.base.BaseActivity

/**
 * 软件设置: the app preferences, entries to the theme, widget and shortcut screens, and the
 * update check.
 */
class AppSettingActivity : BaseActivity() {

    // Theme and night mode are read when a screen is created, so this screen is created again to
    // show a new choice; the listener is kept here because preferences hold it weakly.
    private val themeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "theme" || key == "night") recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_setting)
        title = "软件设置"
        StatusBarUtils.setStatusBarColor(this, color)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.app_setting_view, AppSettingsFragment()).commit()
        }
        getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(themeListener)
        findViewById<View>(R.id.check_update).setOnClickListener {
            UpdateChecker(this, supportFragmentManager, true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 27: the timetable theme changed; MainActivity re-applies its background
        if (resultCode == 27) setResult(27)
    }

    override fun onDestroy() {
        getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(themeListener)
        super.onDestroy()
    }
}

class AppSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.app_settings, rootKey)
        findPreference<Preference>("to_timetable_theme")!!.setOnPreferenceClickListener {
            requireActivity().startActivityForResult(it.intent, 27)
            true
        }
    }
}
