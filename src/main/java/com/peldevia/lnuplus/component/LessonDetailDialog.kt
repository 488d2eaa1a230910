package com.peldevia.lnuplus.component

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import app.callback.ActionCallback
import app.callback.ReloadCallback
import app.ui.adapter.LessonDetailPagerAdapter
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.model.LessonBean
import com.ralmevio.library.CuteIndicator

/**
 * The dialog of a tapped timetable cell: one LessonDetailFragment page per lesson of the cell,
 * with a dot indicator under the pages. An edit or a delete on a page closes the dialog.
 */
class LessonDetailDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onStart() {
        super.onStart()
        // The layout only wraps the indicator, so the window is given a usual dialog's width.
        dialog?.window?.setLayout(resources.displayMetrics.widthPixels * 9 / 10, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_lesson_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Restored in a new process, the dialog has none of its lessons and callback: it closes,
        // and the pages and the edit sheet opened from it close with it.
        if (lessonList.isEmpty()) {
            dismiss()
            return
        }
        val viewPager = view.findViewById<ViewPager>(R.id.lesson_detail_view_pager)
        viewPager.adapter = LessonDetailPagerAdapter(
            childFragmentManager,
            lessonList,
            requireArguments().getInt("week"),
            object : ActionCallback {
                override fun onAction() {
                    dismiss()
                }
            },
            callBack
        )
        view.findViewById<CuteIndicator>(R.id.indicator).setupWithViewPager(viewPager)
    }

    companion object {
        /**
         * Held in the companion like the pages' own callbacks: only one detail dialog is open at
         * a time.
         */
        private var lessonList: List<LessonBean> = ArrayList()
        private lateinit var callBack: ReloadCallback

        /**
         * week is the week shown in the grid; deleting "this week" removes it from the lesson.
         */
        fun newInstance(lessons: ArrayList<LessonBean>, week: Int, callBack: ReloadCallback): LessonDetailDialog {
            lessonList = lessons
            Companion.callBack = callBack
            return LessonDetailDialog().apply {
                arguments = Bundle().apply {
                    putInt("week", week)
                }
            }
        }
    }
}
