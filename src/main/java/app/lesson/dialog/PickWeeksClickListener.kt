package app.lesson.dialog

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.GridView
import app.callback.IntListCallback
import app.ui.adapter.WeekGridAdapter
import app.view.ids.ViewIds
import com.google.android.material.button.MaterialButton
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.model.InitData

/**
 * Opens the week grid of EditLessonDialog. The confirmed weeks are shown on the pick_weeks button
 * and written into the dialog's weekList, which its save handler reads.
 */
class PickWeeksClickListener(
    private val editDialog: EditLessonDialog,
    private var weekList: ArrayList<Int>?,
    private val myView: View
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val context = editDialog.requireContext()
        val view = LayoutInflater.from(context).inflate(R.layout.grid_view_pick_weeks, null, false)
        // pickedWeeks stays empty until the adapter calls onIntsLoaded, and 确定 stores whatever it
        // holds at that moment.
        var pickedWeeks = ArrayList<Int>()
        val weekListCallback = object : IntListCallback {
            override fun onIntsLoaded(ints: List<Int>) {
                // The cast throws ClassCastException if the adapter passes a List that is not an
                // ArrayList.
                pickedWeeks = ints as ArrayList<Int>
            }
        }
        val gridView = view.findViewById<GridView>(ViewIds.pick_weeks_view)
        // The grid toggles a copy of the weeks, so cancelling keeps the old ones.
        gridView.adapter = WeekGridAdapter(context, weekList?.let { ArrayList(it) }, weekListCallback)
        // The confirmed list is copied, so the saved weeks are not the same object the adapter
        // handed over.
        CustomViewDialog.newInstance(
            view,
            "请选择上课周数",
            false,
            DialogInterface.OnClickListener { _, _ ->
                weekList = ArrayList(pickedWeeks)
                editDialog.weekList = weekList
                // The button shows the list's toString, e.g. "[1, 3, 5]".
                myView.findViewById<MaterialButton>(ViewIds.pick_weeks).text = "$weekList"
            },
            null
        ).show(editDialog.childFragmentManager, "pickWeek")
        view.findViewById<MaterialButton>(ViewIds.all_week).setOnClickListener {
            // The preset buttons replace the whole adapter rather than toggling cells. "All weeks"
            // passes null as the list.
            gridView.adapter = WeekGridAdapter(context, null, weekListCallback)
        }
        view.findViewById<MaterialButton>(ViewIds.dan_week).setOnClickListener {
            gridView.adapter = WeekGridAdapter(context, weeksOfParity(1), weekListCallback)
        }
        view.findViewById<MaterialButton>(ViewIds.shuang_week).setOnClickListener {
            gridView.adapter = WeekGridAdapter(context, weeksOfParity(0), weekListCallback)
        }
    }

    /**
     * The odd (1) or even (0) weeks of the term, e.g. with 18 weeks 1, 3, ..., 17 or 2, 4, ..., 18.
     */
    private fun weeksOfParity(parity: Int): ArrayList<Int> {
        return ArrayList<Int>().apply {
            // A weekCount below 1 gives an empty range and so an empty list.
            for (week in 1..InitData.lessonStyle.weekCount) {
                if (week % 2 == parity) {
                    add(week)
                }
            }
        }
    }
}
