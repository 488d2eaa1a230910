/*
 * The list comes from the view model's observed colour boxes. Each time they change, colorBoxes is
 * replaced and a new adapter is built. Adding and deleting both go through the view model, so the
 * result comes back as a fresh list through the observer, not as a direct change to the adapter. A
 * change reported by the detail screen is passed on up, so the screen that opened this list also
 * learns of changes made one level deeper.
 */
package com.peldevia.lnuplus.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callback.ValueCallback
import app.crypto.StatusBarUtils
import app.lesson.dialog.CustomViewDialog
import app.ui.adapter.ColorBoxAdapter
import app.viewmodel.ColorBoxViewModel
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.base.BaseActivity
import com.peldevia.lnuplus.model.room.ColorBox

/**
 * Lists the colour pools. A tap opens one in ColorBoxDetailActivity (request 28), where it can be
 * edited and chosen; a confirmed long press deletes it. Returns RESULT_OK once something changed.
 */
class ColorBoxActivity : BaseActivity() {
    private lateinit var viewModel: ColorBoxViewModel
    /**
     * This holds the latest list from the observer. It stays empty until the first update, so a
     * pool added before then gets id 1.
     */
    private var colorBoxes: List<ColorBox> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_colorbox)
        StatusBarUtils.setStatusBarColor(this, color)
        title = "颜色池"
        viewModel = ViewModelProvider(this).get(ColorBoxViewModel::class.java)
        val recyclerView = findViewById<RecyclerView>(R.id.color_box_recycler)
        recyclerView.layoutManager = LinearLayoutManager(this)
        viewModel.getColorBoxes().observe(this, Observer { boxes ->
            colorBoxes = boxes
            // The adapter gets its own copy of the list. The callback receives the pool to delete,
            // and the new list that follows rebuilds this adapter.
            recyclerView.adapter = ColorBoxAdapter(ArrayList(boxes), this, object : ValueCallback<ColorBox> {
                override fun onValue(value: ColorBox) {
                    viewModel.deleteColorBox(value)
                    setResult(RESULT_OK)
                }
            })
        })
        findViewById<ExtendedFloatingActionButton>(R.id.fab_add_colorbox).setOnClickListener {
            addColorBox()
        }
    }

    /**
     * Asks for a name and adds a pool of one white colour under the next free id.
     */
    private fun addColorBox() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_colorbox_name, null, false)
        CustomViewDialog.newInstance(view, "添加颜色池", false,
            DialogInterface.OnClickListener { _, _ ->
                val name = view.findViewById<EditText>(R.id.edit_colorbox_name).text.toString()
                // The new id is one more than the largest id, not the count of pools. For example,
                // pools 1, 2 and 5 give 6, and an empty list gives 1. Gaps left by deleted pools
                // are never filled.
                val id = (colorBoxes.maxOfOrNull { it.colorId } ?: 0) + 1
                // The name is taken as typed, even if empty. The body is a comma-separated colour
                // list with a single white entry, which the detail screen splits on commas.
                viewModel.insertColorBox(ColorBox(id, name, "#ffffff"))
            }, null).show(supportFragmentManager, "add_colorbox")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a change reported by the detail screen (request 28) is passed up.
        if (requestCode == 28 && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
        }
    }
}
