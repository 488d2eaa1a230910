/*
 * Lists the colors of one pool as tinted cards and lets the user edit, add or remove them. Every
 * change is made in place on colorList, and the whole list is then passed to the callback; the
 * adapter does not refresh itself. Editing and adding share showColorPicker, which wires three
 * seek bar listeners to shared channel references and a dialog that writes the final color back on
 * confirmation. Entries must be "#rrggbb" strings, since both Color.parseColor and the picker's
 * substring parsing assume that form.
 */
package app.ui.adapter

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.callback.ValueCallback
import app.lesson.dialog.CustomViewDialog
import com.google.android.material.card.MaterialCardView
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.base.BaseActivity
import es.dmoral.toasty.Toasty
import kotlin.jvm.internal.Ref

class ColorPoolAdapter(private val colorList: ArrayList<String>,
                       private val context: Context,
                       private val callBack: ValueCallback<ArrayList<String>>)
    : RecyclerView.Adapter<ColorPoolAdapter.ColorPoolHolder>()
{
    inner class ColorPoolHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        val cardView: MaterialCardView = itemView.findViewById(R.id.cardview_colorbox)
        var label: TextView = itemView.findViewById(R.id.textView_colorbox)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorPoolHolder
    {
        return ColorPoolHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_colorbox, parent,
                false
            ))
    }

    override fun onBindViewHolder(holder: ColorPoolHolder, position: Int)
    {
        holder.cardView.setCardBackgroundColor(Color.parseColor(colorList[position]))
        holder.label.text = colorList[position]
        holder.cardView.setOnClickListener {
            // Opens the picker in edit mode, seeded with this card's color, so the chosen color
            // replaces the entry at this position.
            showColorPicker(color = colorList[position], index = position)
        }
        holder.cardView.setOnLongClickListener {
            // A pool must keep at least one color, so with a single entry the long press only
            // shows an error toast.
            if(colorList.size < 2)
            {
                Toasty.error(context, "颜色池中至少要有一个颜色哦")
                    .show()
            }
            else
            {
                // Removing by value drops the first equal string, so with duplicate colors an
                // earlier identical entry is the one removed.
                colorList.remove(colorList[position])
                callBack.onValue(colorList)
            }
            true
        }
    }

    override fun getItemCount(): Int
    {
        return colorList.size
    }

    /**
     * With isAdd the chosen color is appended and index is ignored; otherwise it replaces
     * colorList[index]. Adding starts from white.
     */
    fun showColorPicker(isAdd: Boolean = false,
                        color: String = "#ffffff",
                        index: Int = 0)
    {
        // Shared with the seek bar listeners so every listener and the dialog see the latest values
        val red = Ref.IntRef()
        // Channels are read from fixed hex slices, e.g. "#1e90ff" gives red 30, green 144, blue
        // 255.
        red.element = color.substring(1, 3).toInt(16)
        val green = Ref.IntRef()
        green.element = color.substring(3, 5).toInt(16)
        val blue = Ref.IntRef()
        blue.element = color.substring(5, 7).toInt(16)
        val newColor = Ref.ObjectRef<String>()
        newColor.element = color
        val view = LayoutInflater.from(context)
            .inflate(R.layout.color_picker_dialog, null, false)
        val colorShow: LinearLayout = view.findViewById(R.id.layout_color)
        val colorText: TextView = view.findViewById(R.id.textView_color)
        val redSeek: SeekBar = view.findViewById(R.id.seekBar_r)
        val greenSeek: SeekBar = view.findViewById(R.id.seekBar_g)
        val blueSeek: SeekBar = view.findViewById(R.id.seekBar_b)
        colorShow.setBackgroundColor(Color.parseColor(newColor.element))
        colorText.text = newColor.element
        // Progress is set before the listeners are attached, so these assignments do not rebuild
        // newColor.
        redSeek.progress = red.element
        greenSeek.progress = green.element
        blueSeek.progress = blue.element
        // Each listener receives its own channel first and the other two after, matching its
        // constructor order.
        redSeek.setOnSeekBarChangeListener(
            RedSeekListener(
                red, newColor, green, blue,
                colorText, colorShow
            )
        )
        greenSeek.setOnSeekBarChangeListener(
            GreenSeekListener(
                green, newColor, red, blue,
                colorText, colorShow
            )
        )
        blueSeek.setOnSeekBarChangeListener(
            BlueSeekListener(
                blue, newColor, red, green,
                colorText, colorShow
            )
        )
        val customViewDialog = CustomViewDialog.newInstance(
            view,
            "请选择颜色",
            false,
            DialogInterface.OnClickListener { dialog, which ->
                if(isAdd)
                {
                    colorList.add(newColor.element)
                }
                else
                {
                    colorList[index] = newColor.element
                }
                callBack.onValue(colorList)
            },
            null)
        // The context must be a BaseActivity to reach its fragment manager.
        customViewDialog.show((context as BaseActivity).supportFragmentManager, "")
    }
}
