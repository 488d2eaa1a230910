/*
 * Mirrors the red seek bar of the color picker. On every progress change it saves the value into
 * the shared red reference, rebuilds the "#rrggbb" text from all three shared channels, and
 * updates the label and the preview background.
 */
package app.ui.adapter

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class RedSeekListener(private val red: Ref.IntRef,
                      private val color: Ref.ObjectRef<String>,
                      private val green: Ref.IntRef,
                      private val blue: Ref.IntRef,
                      private val label: TextView,
                      private val preview: LinearLayout) : SeekBar.OnSeekBarChangeListener
{
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean)
    {
        red.element = progress
        // Each channel becomes two lowercase hex digits, so red 255, green 0, blue 16 produces
        // "#ff0010".
        color.element = "#${String.format("%02x",Integer.parseInt(Integer.toString(red.element, 16), 16))}" +
                "${String.format("%02x",Integer.parseInt(Integer.toString(green.element, 16), 16))}" +
                "${String.format("%02x",Integer.parseInt(Integer.toString(blue.element,16), 16))}"
        label.text = color.element
        preview.setBackgroundColor(Color.parseColor(color.element))
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?)
    {}

    override fun onStopTrackingTouch(seekBar: SeekBar?)
    {}
}
