package com.peldevia.lnuplus.ui.activity

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import app.crypto.StatusBarUtils
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.base.BaseActivity

/**
 * 关于: the app's header in the theme colour and the open-source libraries it uses.
 */
class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // The page has its own toolbar over the header instead of the shared one.
        setNoTitle()
        val toolbar = findViewById<Toolbar>(R.id.about_toolbar)
        setupToolbar(toolbar)
        toolbar.title = "关于"
        StatusBarUtils.setStatusBarColor(this, color)
        findViewById<ImageView>(R.id.about_background).setBackgroundColor(color)
    }
}
