package com.peldevia.lnuplus.ui.activity

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.peldevia.lnuplus.R
import app.ui.adapter.ShortcutAdapter
import com.peldevia.lnuplus.base.BaseActivity
import app.crypto.StatusBarUtils
import kotlinx.android.synthetic.main.activity_shortcut.*

class ShortCutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shortcut)
        setupViews()
    }
    fun setupViews() {
        title = "Shortcut设置"

        StatusBarUtils.setColor(this, getColor())
        // The arc uses the same theme color at both ends, which gives a single solid color.
        arcView.setColors(getColor(),getColor())
        shortcut_recycler.setLayoutManager(LinearLayoutManager(this))
        // The adapter gets the fragment manager so it can open dialogs, and the darker theme shade
        // is used for its items.
        shortcut_recycler.setAdapter(ShortcutAdapter(this, getDarkColor(),supportFragmentManager))
    }
}
