/*
 * Shows the lesson timetable as one pager page per week, keeping the chosen week in currentWeek,
 * which is 1-based, so the page index is week minus one. onActivityCreated restores that week and
 * calls setupTimetable, which applies theme colors, builds a LessonPagerAdapter, hands it to
 * MainActivity, then wires the week button and toolbar title. The pager is driven in two ways:
 * with the bottom nav hidden, a week change rebuilds the adapter with that week; otherwise the
 * page is moved and a page listener writes back currentWeek. The toolbar title is fetched once,
 * cached in InitData.loadTitle and delivered through titleHandler.
 */
package app.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import app.base.BaseFragment
import app.callback.MessageCallback
import app.callback.PositionCallback
import app.crypto.CourseWeek
import app.lesson.dialog.WeekPickerDialog
import app.network.NoticeFetcher
import app.ui.adapter.LessonPagerAdapter
import app.view.ids.ViewIds
import app.viewmodel.ThemeViewModel
import com.google.android.material.textview.MaterialTextView
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.ui.activity.MainActivity
import com.peldevia.lnuplus.ui.activity.TimetableSettingActivity
import com.peldevia.lnuplus.view.ScrollTextView

class TimetableFragment : BaseFragment() {
    private lateinit var myActivity: MainActivity
    private lateinit var timetableViewModel: ThemeViewModel
    private var serviceConnection: ServiceConnection? = null
    /**
     * Starts at the week CourseWeek computes from the term start month and day; the label code
     * treats this same value as "this week" when comparing.
     */
    private var currentWeek = CourseWeek.getRemainingWeeks(InitData.lessonStyle.startMonth, InitData.lessonStyle.startDay)

    override fun getLayoutId(): Int = R.layout.fragment_timetable

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_timetable, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The cast assumes the host is MainActivity; setupTimetable later registers the pager
        // adapter with it.
        myActivity = activity as MainActivity
        timetableViewModel = ViewModelProvider(this).get(ThemeViewModel::class.java)
        // A saved week overrides the computed one, so rotating the screen keeps the week the user
        // was viewing.
        if (savedInstanceState != null) {
            currentWeek = savedInstanceState.getInt("this_week")
        }
        setupTimetable()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 6 matches the settings launch in setupTimetable; either RESULT_OK or result
        // code 8 makes the current adapter reload its pages.
        if (requestCode == 6 && (resultCode == Activity.RESULT_OK || resultCode == 8)) {
            requireView().findViewById<ViewPager>(ViewIds.viewpager_timetable).adapter?.notifyDataSetChanged()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the same key that onActivityCreated reads back.
        outState.putInt("this_week", currentWeek)
    }

    private fun setupTimetable() {
        val currentTheme = getThemeMode()
        // Theme mode 1 outside night mode forces black date/time text into the shared
        // InitData.lessonStyle before the adapter is built, along with black toolbar text and the
        // dark settings icon.
        if (currentTheme == 1 && !timetableViewModel.isNightMode()) {
            InitData.lessonStyle.dateAndTimeTextColor = "#000000"
            requireView().findViewById<MaterialTextView>(ViewIds.button_choose_weeks).setTextColor(Color.BLACK)
            requireView().findViewById<ScrollTextView>(ViewIds.timetable_toolbar_text).setTextColor(Color.BLACK)
            requireView().findViewById<ImageView>(ViewIds.imageView_setting).setImageDrawable(resources.getDrawable(R.drawable.ic_action_settings))
        } else {
            // Otherwise the date/time color comes from the view model, so switching themes at
            // runtime overwrites the previous value.
            InitData.lessonStyle.dateAndTimeTextColor = timetableViewModel.getDateAndTimeTextColor()
        }

        // In this mode the adapter receives currentWeek directly and gets no page listener, so a
        // week change must replace the whole adapter, as setupWeekButton does.
        if (timetableViewModel.isHideBottomNav()) {
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            lp.bottomMargin = 0
            requireView().findViewById<ViewPager>(ViewIds.viewpager_timetable).layoutParams = lp
            requireView().findViewById<ViewPager>(ViewIds.viewpager_timetable).adapter = LessonPagerAdapter(childFragmentManager, this, timetableViewModel.isHideBottomNav(), currentWeek)
        } else {
            requireView().findViewById<ViewPager>(ViewIds.viewpager_timetable).apply {
                adapter = LessonPagerAdapter(childFragmentManager, this@TimetableFragment, timetableViewModel.isHideBottomNav())
                // Week to page index: week 3 opens page 2.
                currentItem = currentWeek - 1
                addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {
                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }

                    // Swiping keeps currentWeek in step with the page, for example page 4 sets
                    // week 5, and the label gets an extra line whenever the week differs from the
                    // computed one.
                    override fun onPageSelected(position: Int) {
                        currentWeek = position + 1
                        requireView().findViewById<MaterialTextView>(ViewIds.button_choose_weeks).text = if (currentWeek == CourseWeek.getRemainingWeeks(InitData.lessonStyle.startMonth, InitData.lessonStyle.startDay)) {
                            "\u7b2c" + currentWeek + '\u5468'
                        } else {
                            "\u7b2c" + currentWeek + "\u5468\n(\u975e\u672c\u5468)"
                        }
                    }
                })
            }
        }
        // Both branches above install a LessonPagerAdapter, so the cast holds; MainActivity keeps
        // this instance, and rebuilding the adapter later does not update it.
        myActivity.setTimetableAdapter(requireView().findViewById<ViewPager>(ViewIds.viewpager_timetable).adapter as LessonPagerAdapter)

        setupWeekButton()
        initToolbarTitle()

        requireView().findViewById<ImageView>(ViewIds.imageView_setting).setOnClickListener {
            // The result returns to onActivityResult under request code 6.
            startActivityForResult(Intent(activity, TimetableSettingActivity::class.java), 6)
        }
    }

    // Shows the fetched title (message what == 2) in the toolbar
    @SuppressLint("HandlerLeak")
    val titleHandler = object : Handler() {
        // Created with the no-argument Handler constructor, so messages run on the looper of the
        // thread that constructs the fragment; only what == 2, the code initToolbarTitle sends, is
        // handled.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // A title that arrives after the view is gone is kept in InitData.loadTitle, which the
            // next view shows.
            if (msg.what == 2) {
                // The safe calls skip the update when the view has been destroyed.
                view?.findViewById<ScrollTextView>(ViewIds.timetable_toolbar_text)?.text = msg.obj.toString()
            }
        }
    }

    private fun setupWeekButton() {
        requireView().findViewById<MaterialTextView>(ViewIds.button_choose_weeks).apply {
            text = "\u7b2c$currentWeek\u5468"
        }

        // The picker receives the current week; its position is 0-based, so position 4 selects
        // week 5.
        requireView().findViewById<MaterialTextView>(ViewIds.button_choose_weeks).setOnClickListener {
            WeekPickerDialog.newInstance(currentWeek, object : PositionCallback {
                override fun onPositionSelected(position: Int) {
                    currentWeek = position + 1
                    requireView().findViewById<MaterialTextView>(ViewIds.button_choose_weeks).text = "\u7b2c" + currentWeek + "\u5468"
                    requireView().findViewById<MaterialTextView>(ViewIds.button_choose_weeks).text = if (currentWeek == CourseWeek.getRemainingWeeks(InitData.lessonStyle.startMonth, InitData.lessonStyle.startDay)) {
                        "\u7b2c" + currentWeek + '\u5468'
                    } else {
                        "\u7b2c" + currentWeek + "\u5468\n(\u975e\u672c\u5468)"
                    }

                    // Same two modes as setupTimetable: rebuild the adapter with the chosen week,
                    // or just move the pager, whose listener then updates the label again.
                    if (timetableViewModel.isHideBottomNav()) {
                        requireView().findViewById<ViewPager>(ViewIds.viewpager_timetable).adapter = LessonPagerAdapter(childFragmentManager, this@TimetableFragment, timetableViewModel.isHideBottomNav(), currentWeek)
                    } else {
                        requireView().findViewById<ViewPager>(ViewIds.viewpager_timetable).currentItem = currentWeek - 1
                    }
                }

            }).show(childFragmentManager, "choose_week")
        }

        // Long press jumps back to the computed week; returning true consumes the event, so the
        // picker does not also open.
        requireView().findViewById<MaterialTextView>(ViewIds.button_choose_weeks).setOnLongClickListener {
            currentWeek = CourseWeek.getRemainingWeeks(InitData.lessonStyle.startMonth, InitData.lessonStyle.startDay)
            requireView().findViewById<MaterialTextView>(ViewIds.button_choose_weeks).text = "\u7b2c" + currentWeek + "\u5468"
            if (timetableViewModel.isHideBottomNav()) {
                requireView().findViewById<ViewPager>(ViewIds.viewpager_timetable).adapter = LessonPagerAdapter(childFragmentManager, this@TimetableFragment, timetableViewModel.isHideBottomNav(), currentWeek)
            } else {
                requireView().findViewById<ViewPager>(ViewIds.viewpager_timetable).currentItem = currentWeek - 1
            }
            true
        }
    }

    private fun initToolbarTitle() {
        // A null or empty cached title triggers a fetch; any non-empty cached value is shown
        // without fetching again.
        if (InitData.loadTitle == null || InitData.loadTitle!!.isEmpty()) {
            NoticeFetcher(object : MessageCallback {
                override fun onMessage(message: String) {
                    // The callback caches the title before posting it, so a view created later
                    // reads it from InitData even if this message finds no view.
                    val msg = Message()
                    msg.obj = message
                    msg.what = 2
                    InitData.loadTitle = message
                    titleHandler.sendMessage(msg)
                }
            })
        } else {
            requireView().findViewById<ScrollTextView>(ViewIds.timetable_toolbar_text).text = InitData.loadTitle
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (serviceConnection != null) {
            // Any exception from unbinding is swallowed, so the fragment finishes destruction
            // regardless.
            try {
                activity?.unbindService(serviceConnection!!)
            } catch (e: Exception) {
            }
        }
    }


}
