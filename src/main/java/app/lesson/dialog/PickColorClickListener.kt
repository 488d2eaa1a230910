package app.lesson.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import app.view.ids.ViewIds
import com.google.android.material.button.MaterialButton
import com.peldevia.lnuplus.R
import com.shixia.colorpickerview.ColorPickerView
import com.shixia.colorpickerview.OnColorChangeListener

/**
 * Opens the colour dialog of EditLessonDialog. The confirmed colour ("#rrggbb", or "0" for the
 * default) colours the pick_color button's text and is written into the dialog's mColor, which
 * its save handler reads.
 */
class PickColorClickListener(
    private val editDialog: EditLessonDialog,
    private var mColor: String,
    private val myView: View
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val view = LayoutInflater.from(editDialog.requireContext()).inflate(R.layout.pick_color, null, false)
        // Confirming without touching the picker keeps the current colour.
        var color = mColor
        // color is shared by the picker listener and the 确定 handler, so the last colour picked
        // before confirming is the one saved.
        val dialogFragment = CustomViewDialog.newInstance(
            view,
            "请选择课程背景颜色",
            false,
            DialogInterface.OnClickListener { _, _ ->
                setColor(color)
            },
            null
        )
        dialogFragment.show(editDialog.childFragmentManager, "pickColor")
        view.findViewById<ColorPickerView>(ViewIds.color_pick_view).setOnColorChangeListener(object : OnColorChangeListener {
            override fun colorChanged(selectedColor: Int) {
                // "%08x" gives eight hex digits; the first two (alpha) are dropped: 0xFF336699 -> "#336699".
                color = String.format("%08x", selectedColor).run {
                    "#" + this.substring(2, length)
                }
            }
        })
        view.findViewById<MaterialButton>(ViewIds.button_color_default).setOnClickListener {
            // The default button stores "0" at once and closes the dialog without going through
            // 确定.
            setColor("0")
            dialogFragment.dismiss()
        }
    }

    private fun setColor(color: String) {
        // Keeping the colour here too makes the next click start from the last confirmed colour.
        mColor = color
        editDialog.mColor = color
        // parseColor throws on a string that is not a colour, and "0" is shown as black text.
        myView.findViewById<MaterialButton>(ViewIds.pick_color).setTextColor(
            Color.parseColor(if (color == "0") "#000000" else color)
        )
    }
}
