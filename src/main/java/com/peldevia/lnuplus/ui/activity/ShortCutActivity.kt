/*
 * Shows the shortcut settings screen. After the layout is set, setupViews tints the status bar and
 * arc view with the base color and fills the list with a ShortcutAdapter, which gets the dark
 * color and the fragment manager.
 */
package com.peldevia.lnuplus.ui.activity

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peldevia.lnuplus.R
import app.ui.adapter.ShortcutAdapter
import com.peldevia.lnuplus.base.BaseActivity
import app.crypto.StatusBarUtils
import com.peldevia.lnuplus.view.ArcView

class ShortCutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shortcut)
        setupViews()
    }
    /**
     * Must run after setContentView, because before that each findViewById here would find no
     * view.
     */
    fun setupViews() {
        title = "Shortcut设置"

        StatusBarUtils.setStatusBarColor(this, color)
        findViewById<ArcView>(R.id.arcView).setColors(color,color)
        findViewById<RecyclerView>(R.id.shortcut_recycler).setLayoutManager(LinearLayoutManager(this))
        findViewById<RecyclerView>(R.id.shortcut_recycler).setAdapter(ShortcutAdapter(this, darkColor,supportFragmentManager))
    }
}
