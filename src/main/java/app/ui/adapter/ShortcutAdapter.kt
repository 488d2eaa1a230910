/*
 * Lets the user pick up to four shortcut functions from built-in and loaded functions, and saves
 * the choice to SharedPreferences. The init block builds allItems, then restores selectedItems
 * from the saved "short_cut" string and drops entries that are no longer offered. Each row shows
 * one allItems entry with an add or remove button. A click updates selectedItems, rewrites the
 * whole saved string and calls ShortcutHelper.addShortcuts.
 */
package app.ui.adapter

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.lesson.dialog.MessageDialog
import app.lesson.dialog.ShortcutHelper
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.view.ScrollTextView

class ShortcutAdapter(val context: Context, val cardColor: Int, val fragmentManager: FragmentManager)
    : RecyclerView.Adapter<ShortcutAdapter.ShortcutHolder>() {
    val prefs: SharedPreferences = context.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
    /**
     * Each entry is a two-element [name, id] list. The eight built-ins come first, then
     * InitData.functionList, and adapter positions index this list directly.
     */
    val allItems: ArrayList<ArrayList<String>> = ArrayList()
    /**
     * Holds the saved choices in the order they were added; the click handler refuses to grow it
     * past four.
     */
    val selectedItems: ArrayList<ArrayList<String>> = ArrayList()

    init {
        // With nothing saved, the default selects the built-in score query entry, id 6.
        val shortcuts = prefs.getString("short_cut", "成绩查询#6")
        allItems.apply {
            add(arrayListOf("软件设置", "1"))
            add(arrayListOf("课表设置", "2"))
            add(arrayListOf("常见问题", "3"))
            add(arrayListOf("反馈", "4"))
            add(arrayListOf("关于", "5"))
            add(arrayListOf("成绩查询", "6"))
            add(arrayListOf("校历", "7"))
            add(arrayListOf("导出到日历", "8"))
        }
        InitData.functionList?.forEach {
            allItems.add(it)
        }
        // saved shortcuts are "name#id" entries separated by "*"
        shortcuts?.split("*")?.forEach {
            try {
                // A saved string ends with "*", so splitting "成绩查询#6*校历#7*" also yields an empty
                // last piece. Its missing index 1 throws, and the catch skips it.
                val function = arrayListOf(it.split("#")[0], it.split("#")[1])
                // Matches on both name and id, so a renamed or renumbered function counts as
                // removed and the user is told.
                // Before the function list is loaded a saved remote function can't be checked,
                // so it is kept.
                if (allItems.contains(function) || InitData.functionList == null) {
                    selectedItems.add(function)
                } else {
                    // Shows one notice per dropped entry, all with the tag "shortcut".
                    MessageDialog.newInstance("提示", "“${function[0]}”功能已经从列表中移除，因为现在它不在功能列表中",
                            false, RemovedNoticeListener, null).show(fragmentManager, "shortcut")
                }
            } catch (e: Exception) {
                // silently ignore exceptions
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShortcutHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_shortcut, parent, false)
        return ShortcutHolder(view)
    }

    override fun onBindViewHolder(holder: ShortcutHolder, position: Int) {
        holder.shortcutText.text = allItems[position][0]
        holder.card.setCardBackgroundColor(cardColor)
        // Both labels are set, so a recycled holder that showed "移除" doesn't keep it.
        if (selectedItems.contains(allItems[position])) {
            holder.button.text = "移除"
        } else {
            holder.button.text = "添加"
        }
        holder.button.setOnClickListener {
            // Membership is checked again at click time, because other clicks may have changed
            // selectedItems since binding.
            if (selectedItems.contains(allItems[position])) {
                holder.button.text = "添加"
                selectedItems.remove(allItems[position])
            } else if (selectedItems.size > 3) {
                MessageDialog.newInstance("提示", "Shortcut最多只能添加四个功能，请移除一些后再试", false,
                        MaxCountNoticeListener, null).show(fragmentManager, "shortcut_most")
            } else {
                holder.button.text = "移除"
                selectedItems.add(allItems[position])
            }
            var savedShortcuts = ""
            prefs.edit().apply {
                selectedItems.forEach {
                    // The string is rebuilt from scratch in selection order, each entry ending in
                    // "*", e.g. "软件设置#1*关于#5*".
                    savedShortcuts = savedShortcuts + it[0] + "#" + it[1] + "*"
                }
                putString("short_cut", savedShortcuts)
                apply()
            }
            // Runs after every click, including a refused one, once the new string is stored.
            ShortcutHelper.addShortcuts(context)
        }
    }

    override fun getItemCount(): Int {
        return allItems.size
    }

    inner class ShortcutHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val shortcutText: ScrollTextView = itemView.findViewById(R.id.shortcut_scrollTextView)
        val button: Button = itemView.findViewById(R.id.shortcut_button)
        val card: CardView = itemView.findViewById(R.id.shortcut_card)
    }
}
