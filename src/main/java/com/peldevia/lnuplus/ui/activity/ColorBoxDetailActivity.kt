/*
 * The pool is read once when the screen starts, and its comma-separated colour body is split into
 * the grid's list. The adapter edits colours and hands back the whole new list. That list is
 * joined again and saved under the pool's existing id and name. The local colorBox is replaced on
 * every save, so later saves and the "使用" action both use the latest copy. Choosing a pool only
 * stores its id through the view model.
 */
package com.peldevia.lnuplus.ui.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callback.ValueCallback
import app.crypto.StatusBarUtils
import app.ui.adapter.ColorPoolAdapter
import app.view.ids.ViewIds
import app.viewmodel.ColorBoxViewModel
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.base.BaseActivity
import com.peldevia.lnuplus.model.room.ColorBox
import es.dmoral.toasty.Toasty

/**
 * Edits the colours of the pool given by extra "color_id": tap a colour to change it, long press
 * to remove it, the button adds one. "使用" makes it the pool that colours the timetable
 * ("color_box_id"). Returns RESULT_OK once something changed.
 */
class ColorBoxDetailActivity : BaseActivity() {
    private lateinit var viewModel: ColorBoxViewModel
    private lateinit var colorBox: ColorBox
    private lateinit var adapter: ColorPoolAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_colorbox)
        StatusBarUtils.setStatusBarColor(this, color)
        viewModel = ViewModelProvider(this).get(ColorBoxViewModel::class.java)
        // A missing extra falls back to id 0. The pool comes back directly as a ColorBox, not as
        // observed data, so this screen does not follow changes made elsewhere.
        colorBox = viewModel.getColorBox(intent.getIntExtra("color_id", 0))
        title = colorBox.colorName
        val recyclerView = findViewById<RecyclerView>(R.id.color_box_recycler)
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        // A body of "#ffffff,#000000" gives two cells, while an empty body gives one empty entry,
        // since splitting "" returns [""].
        adapter = ColorPoolAdapter(ArrayList(colorBox.colorBody.split(",")), this,
            object : ValueCallback<ArrayList<String>> {
                override fun onValue(value: ArrayList<String>) {
                    // The pool keeps its id and name, so the save is written under the pool being
                    // edited rather than a new one.
                    colorBox = ColorBox(colorBox.colorId, colorBox.colorName, value.joinToString(","))
                    viewModel.insertColorBox(colorBox)
                    adapter.notifyDataSetChanged()
                    setResult(RESULT_OK)
                }
            })
        recyclerView.adapter = adapter
        findViewById<ExtendedFloatingActionButton>(R.id.fab_add_colorbox).setOnClickListener {
            adapter.showColorPicker(isAdd = true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The id comes from ViewIds, so onOptionsItemSelected can tell this item apart from the
        // others.
        menu.add(Menu.NONE, ViewIds.colorbox_use, Menu.NONE, "使用")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == ViewIds.colorbox_use) {
            // This setResult is what lets ColorBoxActivity pass RESULT_OK on to its caller.
            viewModel.setSelectedColorBoxId(colorBox.colorId)
            setResult(RESULT_OK)
            Toasty.success(this, "已使用该颜色池").show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
