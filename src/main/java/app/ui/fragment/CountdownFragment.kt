/*
 * Shows countdown entries in a two-column grid, filtered by a type picked from a bottom sheet.
 * Once the view exists, setupViews adjusts layout and colors, then loadCountdowns observes the
 * view model's LiveData for the stored type. Each emission goes to showCountdowns, which reorders
 * the list and builds a fresh adapter. A chosen type is written to the view model before
 * reloading, and shownCountDowns holds the one LiveData being observed, so a new filter replaces
 * the old observer rather than adding to it.
 */
package app.ui.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.base.BaseFragment
import app.crypto.CourseWeek
import app.ui.adapter.CountDownAdapter
import app.view.ids.ViewIds
import app.viewmodel.CountDownSettingsViewModel
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.model.room.CountDown
import com.peldevia.lnuplus.view.ScrollTextView

class CountdownFragment : BaseFragment() {
    /**
     * Assigned in onActivityCreated before setupViews runs, so every later method can use it
     * without a check.
     */
    private lateinit var countdownViewModel: CountDownSettingsViewModel

    /**
     * Stays null until the first list emission, so a tap on the add button before then does
     * nothing; each emission replaces it with a new adapter.
     */
    private var countdownAdapter: CountDownAdapter? = null

    // The list observed now; a filter change stops observing it before observing the new one.
    private var shownCountDowns: LiveData<List<CountDown>>? = null

    override fun getLayoutId(): Int = R.layout.fragment_countdown

    /**
     * Inflates the same layout that getLayoutId reports, without attaching it to the container;
     * setupViews relies on requireView, so this view must exist before onActivityCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_countdown, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        countdownViewModel = ViewModelProvider(this).get(CountDownSettingsViewModel::class.java)
        setupViews()
    }

    private fun setupViews() {
        // With the bottom navigation hidden, the root gets match-parent params with a zero bottom
        // margin, so the list fills the space the navigation bar would take.
        if (countdownViewModel.isBottomNavHidden()) {
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            lp.bottomMargin = 0
            requireView().findViewById<CoordinatorLayout>(ViewIds.countdown_layout).layoutParams = lp
        }
        val currentTheme = getThemeMode()

        // Theme mode 1 with the "night" preference off gets black title text and the dark list
        // icon; every other combination keeps the layout's defaults.
        if (currentTheme == 1 && !requireActivity().getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE).getBoolean("night", false)) {
            requireView().findViewById<ScrollTextView>(ViewIds.countdown_text).setTextColor(Color.BLACK)
            requireView().findViewById<ImageView>(ViewIds.imageView_list).setImageResource(R.drawable.ic_list)
        }
        // The first load uses the type stored in the view model, so the last filter chosen is
        // shown again when the view is rebuilt.
        loadCountdowns(countdownViewModel.getCountDownType())
        // The safe call means the dialog opens only after an adapter exists.
        requireView().findViewById<ExtendedFloatingActionButton>(ViewIds.fab_add_countdown).setOnClickListener { countdownAdapter?.showCountDownDialog() }
        // Each of the six buttons stores its type in the view model before reloading, so that
        // choice is the one setupViews reads back next time; the dialog is dismissed after the
        // reload.
        requireView().findViewById<ImageView>(ViewIds.imageView_list).setOnClickListener {
            val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme)
            val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_bottom_sheet_countdowns, null, false)
            view.findViewById<MaterialButton>(R.id.button_all).setOnClickListener {
                countdownViewModel.setCountDownType(-1)
                loadCountdowns(-1)
                dialog.dismiss()
            }
            view.findViewById<MaterialButton>(R.id.button_kaoshi).setOnClickListener {
                countdownViewModel.setCountDownType(0)
                loadCountdowns(0)
                dialog.dismiss()
            }
            view.findViewById<MaterialButton>(R.id.button_shenghuo).setOnClickListener {
                countdownViewModel.setCountDownType(1)
                loadCountdowns(1)
                dialog.dismiss()
            }
            view.findViewById<MaterialButton>(R.id.button_jieri).setOnClickListener {
                countdownViewModel.setCountDownType(2)
                loadCountdowns(2)
                dialog.dismiss()
            }
            view.findViewById<MaterialButton>(R.id.button_zuoye).setOnClickListener {
                countdownViewModel.setCountDownType(3)
                loadCountdowns(3)
                dialog.dismiss()
            }
            view.findViewById<MaterialButton>(R.id.button_qita).setOnClickListener {
                countdownViewModel.setCountDownType(4)
                loadCountdowns(4)
                dialog.dismiss()
            }
            dialog.setContentView(view)
            dialog.apply {
                // The bottom sheet container is made transparent so the inflated layout's own
                // background and shape are what shows.
                window?.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)?.setBackgroundColor(Color.TRANSPARENT)
            }
            dialog.show()
        }

    }


    /**
     * Types 0 to 4 observe that type only; any other value, such as -1, observes every countdown.
     * The observer of the previous filter is removed first.
     */
    private fun loadCountdowns(type: Int) {
        // The title is set before observing, so it changes right away even though the list arrives
        // later.
        requireView().findViewById<ScrollTextView>(ViewIds.countdown_text).text = getCountdownTitle(type)
        // Removes every observer this view lifecycle added to the previous LiveData; without it,
        // an old filter's emissions would still rebuild the adapter.
        shownCountDowns?.removeObservers(viewLifecycleOwner)
        when (type) {
            // also stores the LiveData before observe, so the next call knows which one to detach.
            0, 1, 2, 3, 4 -> countdownViewModel.getCountDownsByType(type).also { shownCountDowns = it }.observe(viewLifecycleOwner, object : Observer<List<CountDown>> {
                override fun onChanged(countDowns: List<CountDown>?) {
                    showCountdowns(countDowns as ArrayList<CountDown>)
                }
            })

            else -> countdownViewModel.getAllCountDowns().also { shownCountDowns = it }.observe(viewLifecycleOwner, object : Observer<List<CountDown>> {
                override fun onChanged(countDowns: List<CountDown>?) {
                    showCountdowns(countDowns as ArrayList<CountDown>)
                }
            })
        }
    }


    /**
     * Past countdowns are collected first and moved afterwards, because changing res while
     * iterating it would fail. Example: [A(past), B, C(past), D] gives [A, C] to move, then [B, C,
     * D, A], then [B, D, A, C], so past entries keep their relative order at the end.
     */
    private fun showCountdowns(res: ArrayList<CountDown>) {
        // Countdowns whose date has passed are moved to the end of the list
        val listToRemove = ArrayList<CountDown>()
        for (countDown in res) {
            if (CourseWeek.daysUntil(countDown.time) < 0) {
                listToRemove.add(countDown)
            }
        }
        for (countDown in listToRemove) {
            res.remove(countDown)
            res.add(countDown)
        }
        // A new adapter and layout manager are set on every emission, so the grid always shows the
        // latest reordered list.
        countdownAdapter = CountDownAdapter(requireActivity(), res, childFragmentManager, countdownViewModel.getRepository())
        requireView().findViewById<RecyclerView>(ViewIds.countdown_recyclerview).layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        requireView().findViewById<RecyclerView>(ViewIds.countdown_recyclerview).adapter = countdownAdapter
    }


    /**
     * Covers the same types 0 to 4 as loadCountdowns; any other value, such as -1 for all entries,
     * gets the plain title.
     */
    private fun getCountdownTitle(type: Int): CharSequence {
        return when (type) {
            0 -> "倒计时-考试"
            1 -> "倒计时-生活"
            2 -> "倒计时-节日"
            3 -> "倒计时-作业"
            4 -> "倒计时-其他"
            else -> "倒计时"
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
