package app.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import app.callback.IntListCallback
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.model.InitData

/**
 * Shows one button per week, numbered from 1, and reports the sorted selected weeks to
 * callBack after every toggle.
 */
class WeekGridAdapter(val context: Context, list: List<Int>?, private val callBack: IntListCallback) : BaseAdapter() {
    override fun getItem(position: Int): Any {
        // Items are 1-based week numbers while positions are 0-based; for example, position 0 is
        // week 1.
        return position + 1
    }

    override fun getItemId(position: Int): Long {
        // Ids are the 0-based positions, one less than the week that getItem returns.
        return position.toLong()
    }

    /**
     * Holds 1-based week numbers, kept in ascending order by sorting after each add.
     */
    private var selected = ArrayList<Int>()
    override fun getCount(): Int {
        // Read on every call rather than stored.
        return InitData.lessonStyle.weekCount
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new view is inflated on every call, so convertView is never reused; this is acceptable
        // only because weekCount is small.
        val layout = LayoutInflater.from(context).inflate(R.layout.item_dialog_grid, parent, false)
        val button = layout.findViewById<Button>(R.id.button)
        button.text = (position + 1).toString()
        // Drawn from selected each time, so a freshly inflated view gets the right colours.
        if (selected.contains(position + 1)) {
            button.setBackgroundDrawable(context.resources.getDrawable(R.drawable.ic_rec_green))
            button.setTextColor(Color.WHITE)
        } else {
            button.setBackgroundDrawable(context.resources.getDrawable(R.drawable.ic_rec_gray))
            button.setTextColor(Color.BLACK)
        }
        button.setOnClickListener {
            // Toggles by week number, so the order of clicks does not affect the result.
            if (selected.contains(position + 1)) {
                // On a list of Int, Kotlin's remove takes the element, so this removes the week
                // value, not the item at that index.
                selected.remove(position + 1)
                button.setBackgroundDrawable(context.resources.getDrawable(R.drawable.ic_rec_gray))
                button.setTextColor(Color.BLACK)
                // The same list object is passed each time, so the receiver sees later changes
                // unless it copies it.
                callBack.onIntsLoaded(selected)
            } else {
                selected.add(position + 1)
                // Keeps the list ascending. For example, adding 3 to [1, 5] gives [1, 3, 5].
                selected.sort()
                button.setBackgroundDrawable(context.resources.getDrawable(R.drawable.ic_rec_green))
                button.setTextColor(Color.WHITE)
                callBack.onIntsLoaded(selected)
            }
        }
        return layout
    }

    init {
        // A null list means all weeks are selected, 1 to weekCount; for example, with 12
        // weeks that is 1..12.
        if (list == null) for (i in 1..InitData.lessonStyle.weekCount) selected.add(i)
        // A copy: the caller's list may be read-only, and toggles must not change it.
        else selected = ArrayList(list)
        // Called once at construction so the receiver has the initial selection before any click.
        callBack.onIntsLoaded(selected)
    }
}
