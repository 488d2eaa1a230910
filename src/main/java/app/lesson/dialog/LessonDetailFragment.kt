/*
 * Shows one lesson's details and offers to edit it or to delete it for all weeks or only the
 * current week. newInstance copies the lesson's fields into the fragment's arguments and stores
 * the two callbacks in the companion object. onActivityCreated reads those arguments back to fill
 * the views and rebuild a LessonBean. Each delete path updates InitData.lessonList, calls the
 * reload callback, writes to TimetableRepository, refreshes the widget, shows a toast and calls
 * the action callback, in that order. The callbacks are shared by every instance, so newInstance
 * must run before a view is created.
 */
package app.lesson.dialog

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import app.view.ids.ViewIds
import app.base.BaseFragment
import app.callback.ActionCallback
import app.callback.ReloadCallback
import app.crypto.CourseWeek
import app.crypto.WidgetUpdater

import com.google.android.material.button.MaterialButton
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.LessonBean
import com.peldevia.lnuplus.model.room.Lesson
import com.peldevia.lnuplus.model.room.TimetableRepository
import com.peldevia.lnuplus.view.ScrollTextView

import es.dmoral.toasty.Toasty

/**
 * 课程详细信息的Fragment
 */
class LessonDetailFragment: BaseFragment() {
    /**
     * The callbacks live in the companion object rather than in the Bundle, so one pair serves
     * every instance, and the latest newInstance call sets it.
     */
    companion object Factory {
        private lateinit var callBack: ActionCallback
        private lateinit var reloadCallback: ReloadCallback

        /**
         * 通过传递Bundle来新建一个Fragment
         */
        fun newInstance(
                lesson: LessonBean, week: Int,
                callBack: ActionCallback,
                reloadCallback: ReloadCallback
        ): LessonDetailFragment {
            // Assigning here replaces the callbacks used by any instance already shown.
            Factory.callBack = callBack
            Factory.reloadCallback = reloadCallback
            val fragment = LessonDetailFragment()
            val args = Bundle()
            args.putString("lessonId", lesson.lessonId)
            args.putString("lessonName", lesson.lessonName)
            args.putString("location", lesson.location)
            args.putString("teacher", lesson.teacher)
            args.putInt("dayOfWeek", lesson.dayOfWeek)
            args.putInt("start", lesson.start)
            args.putInt("end", lesson.end)
            args.putString("color", lesson.color)
            args.putIntegerArrayList("weeks", lesson.weeks)
            // The week being viewed, which weekListen later removes from the lesson's weeks.
            args.putInt("this_week", week)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Returns the same layout that onCreateView inflates.
     */
    override fun getLayoutId(): Int {
        return R.layout.item_lesson_detail
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.item_lesson_detail, container, false)
    }

    /**
     * The time text is built by string concatenation, which this lint check would otherwise flag.
     */
    @SuppressLint("SetTextI18n")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<ScrollTextView>(ViewIds.lesson_detail_lessonname).text = arguments?.getString("lessonName")
        requireView().findViewById<ScrollTextView>(ViewIds.lesson_detail_location).text =
                if (arguments?.getString("location").isNullOrEmpty()) "未填写地点" else arguments?.getString("location")
        requireView().findViewById<ScrollTextView>(ViewIds.lesson_detail_teacher).text =
                if (arguments?.getString("teacher").isNullOrEmpty()) "未填写老师" else arguments?.getString("teacher")
        // With dayOfWeek 3, start 1 and end 2, the text is "周", then 3 as converted by
        // CourseWeek.toChineseDigit, then " 第1节-第2节".
        requireView().findViewById<ScrollTextView>(ViewIds.lesson_detail_time).text =
                "周${CourseWeek.toChineseDigit(arguments?.getInt("dayOfWeek")!!)}" +
                        " 第${arguments?.getInt("start")}节-第${arguments?.getInt("end")}节"

        // ArrayList.toString keeps brackets and spaces, so weeks 1, 2 and 3 show as "[1, 2, 3]".
        requireView().findViewById<ScrollTextView>(ViewIds.lesson_detail_week).text =
                arguments?.getIntegerArrayList("weeks").toString()

        // Each string argument must be non-null here, or the !! throws. This is a new object, so
        // the later remove(lesson) calls find an entry only through LessonBean's equals.
        val lesson = LessonBean(arguments!!.getString("lessonId")!!,
                arguments!!.getString("lessonName")!!,
                arguments!!.getInt("dayOfWeek"),
                arguments!!.getInt("start"),
                arguments!!.getInt("end"),
                arguments!!.getString("location")!!,
                arguments!!.getString("teacher")!!,
                arguments!!.getString("color")!!,
                arguments!!.getIntegerArrayList("weeks")!!
        )

        // The edit dialog gets the rebuilt lesson, its slot and the shared callbacks, and opens on
        // the parent's fragment manager.
        requireView().findViewById<MaterialButton>(ViewIds.button_edit).setOnClickListener {
            EditLessonDialog.newInstance(lesson,
                    arguments!!.getInt("dayOfWeek"),
                    arguments!!.getInt("start"),
                    arguments!!.getInt("end"),
                    callBack,
                    reloadCallback
            ).show(this.parentFragmentManager, "lessonEdit")
        }

        requireView().findViewById<MaterialButton>(ViewIds.button_delete).setOnClickListener {
            // The listener only runs while the fragment is attached, which is when the context is
            // non-null.
            val context = this.context!!

            // One repository per delete tap, captured by both choice listeners below.
            val timetableRepository = TimetableRepository(context)

            // Delete every week: drop this slot of the lesson from the in-memory list, reload,
            // then remove its stored row.
            val allListen = DialogInterface.OnClickListener { _, _ ->

                InitData.lessonList?.remove(lesson)
                // Reloading before the repository writes means the refresh follows the in-memory
                // list, not storage.
                reloadCallback.onReload()

                // only the opening bracket is stripped here
                val weeks = lesson.weeks.toString().replace("[", "".replace("]", ""))

                timetableRepository.deleteLessons(Lesson(
                        lesson.lessonId,
                        lesson.dayOfWeek,
                        lesson.start,
                        "",
                        lesson.end,
                        "",
                        lesson.lessonName,
                        lesson.teacher,
                        lesson.location,
                        weeks,
                        lesson.color
                ))

                // The row is also found by name, day and sections, as when its last week is
                // removed; the course's slots on other days stay, as in memory above.
                timetableRepository.setSlotWeeks(lesson.lessonName, lesson.dayOfWeek, lesson.start, lesson.end, "")

                // The widget is refreshed only after storage has changed.
                WidgetUpdater.update(requireContext().applicationContext)

                Toasty.success(this.context!!, "删除成功~", Toast.LENGTH_SHORT).show()

                // The caller is told last, after memory, storage and the widget are updated.
                callBack.onAction()
            }

            val weekListen = DialogInterface.OnClickListener { _, _ ->

                InitData.lessonList?.remove(lesson)
                // Kotlin's remove on an Int list removes by value, not index. With weeks [1, 2, 3]
                // and this_week 2, this leaves [1, 3]. An absent week leaves the list unchanged.
                lesson.weeks.remove(arguments!!.getInt("this_week"))
                // Stripping brackets and spaces turns [1, 3] into "1,3", and an empty list into
                // "".
                val week = lesson.weeks.toString().replace("[", "")
                        .replace("]", "").replace(" ", "")

                // Added back after the edit so the in-memory list holds the lesson with its new
                // weeks before the reload; a lesson with no week left stays out.
                if (lesson.weeks.isNotEmpty()) InitData.lessonList?.add(lesson)

                reloadCallback.onReload()

                timetableRepository.setSlotWeeks(
                        lesson.lessonName,
                        lesson.dayOfWeek,
                        lesson.start,
                        lesson.end,
                        week
                )

                WidgetUpdater.update(requireContext().applicationContext)

                Toasty.success(this.context!!, "删除成功~", Toast.LENGTH_SHORT).show()


                callBack.onAction()
            }

            // Each listener runs one choice: allListen removes the whole lesson, weekListen
            // removes only the current week. Each button is named by its choice, and Back or a tap
            // outside deletes nothing.
            val messageDialog = MessageDialog.newInstance(
                    "删除课程",
                    "请选择删除范围",
                    false,
                    allListen,
                    weekListen, "全部删除", "删除本周")
            messageDialog.isCancelable = true
            // The tag "delete" names this dialog in the parent's fragment manager.
            messageDialog.show(this.parentFragmentManager, "delete")
        }
    }

    /**
     * Adds nothing beyond the base class's teardown.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
