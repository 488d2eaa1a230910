/*
 * Shows a bottom sheet for creating or editing one timetable lesson and saves the result to the
 * shared in-memory list in InitData and to a TimetableRepository. newInstance stores the lesson to
 * edit and both callbacks in companion fields and puts the day and sections into the arguments, so
 * it must run before the sheet is shown. onCreateView inflates the layout, and bindViews fills the
 * fields and wires the handlers. The time picker and the week and colour listeners change the day,
 * sections, weekList and mColor that the save handler later reads. Saving validates the name,
 * updates the list, calls reloadCallback, writes the repository, refreshes widgets, closes the
 * sheet and finally calls saveListener.
 */
package app.lesson.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import app.view.ids.ViewIds
import app.callback.ActionCallback
import app.callback.ReloadCallback
import app.crypto.CourseWeek
import app.crypto.WidgetUpdater
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.LessonBean
import com.peldevia.lnuplus.model.room.CountDown
import com.peldevia.lnuplus.model.room.Lesson
import com.peldevia.lnuplus.model.room.TimetableRepository
import es.dmoral.toasty.Toasty

/**
 * One class serves both creating and editing. The companion's lessonToEdit chooses the mode: null
 * means a new lesson, and any other value means that lesson is being edited.
 */
class EditLessonDialog : com.google.android.material.bottomsheet.BottomSheetDialogFragment() {

    // The week and colour pickers (PickWeeksClickListener, PickColorClickListener) write the
    // confirmed choice here, and the save handler reads it.
    var weekList: ArrayList<Int>? = null
    /**
     * "0" stands for no colour chosen. The edit form shows it as black, and it is saved as it
     * stands.
     */
    var mColor = "0"

    /**
     * Runs from onCreateView before the view is attached. The click handlers call requireView()
     * only when they fire, and by then onCreateView has returned the view.
     */
    private fun bindViews(myView: View) {
        val lp = dialog?.window?.attributes
        // These are var because the time picker's confirm handler reassigns them. The save handler
        // captures the same locals, so it saves the last confirmed day and sections, not the
        // original arguments.
        var dayOfWeek = requireArguments().getInt("dayOfWeek")
        var start = requireArguments().getInt("start")
        var end = requireArguments().getInt("end")
        // When editing, the picker starts from the lesson's own weeks. A new lesson starts with
        // null, which the save handler expands to every week.
        weekList = if (lessonToEdit != null) lessonToEdit!!.weeks as ArrayList<Int> else null

        // The colour comes from the lesson being edited, or "0" for a new one.
        mColor = lessonToEdit?.color ?: "0"
        if (lp != null) {
            lp.gravity = Gravity.BOTTOM
            lp.windowAnimations = R.style.BottomToTopAnim
        }

        // The name is checked first. An empty name, or one longer than 30 characters, shows an
        // error on the input layout and stops the save with nothing written.
        myView.findViewById<MaterialButton>(ViewIds.button_save).setOnClickListener {

            val editLessonName = requireView().findViewById<AppCompatEditText>(ViewIds.edit_lesson_name)
            if (editLessonName.text.toString().isEmpty()) {
                requireView().findViewById<TextInputLayout>(ViewIds.til_lesson_name).setError("课程名称不能为空呀~")
                requireView().findViewById<TextInputLayout>(ViewIds.til_lesson_name).setErrorEnabled(true)
            }
            else if (requireView().findViewById<AppCompatEditText>(ViewIds.edit_lesson_name).text.toString().length>30){
                requireView().findViewById<TextInputLayout>(ViewIds.til_lesson_name).setError("课程名称过长，我可能记不住~")
                requireView().findViewById<TextInputLayout>(ViewIds.til_lesson_name).setErrorEnabled(true)
            } else {
                // Clears any error left over from an earlier failed attempt.
                requireView().findViewById<TextInputLayout>(ViewIds.til_lesson_name).setErrorEnabled(false)

                val repo = TimetableRepository(requireContext())

                // Without a chosen week list the lesson takes place in every week
                if (weekList == null) {
                    // For example, a weekCount of 20 gives [1, 2, …, 20]. That list is then kept
                    // in weekList, so a later save in the same sheet reuses it.
                    weekList = ArrayList<Int>().apply {
                        for (week in 1..InitData.lessonStyle.weekCount) {
                            add(week)
                        }
                    }
                }

                if (lessonToEdit == null) {
                    run {
                        // One id taken from CourseWeek.timeId is used for both the LessonBean and
                        // the stored Lesson row.
                        val id = CourseWeek.timeId
                        val lessonName =
                            requireView().findViewById<AppCompatEditText>(ViewIds.edit_lesson_name).text.toString()
                        val location =
                            requireView().findViewById<AppCompatEditText>(ViewIds.edit_location).text.toString()
                        val teacher =
                            requireView().findViewById<AppCompatEditText>(ViewIds.edit_teacher).text.toString()
                        val lesson =
                            LessonBean(
                                id,
                                lessonName,
                                dayOfWeek,
                                start,
                                end,
                                location,
                                teacher,
                                mColor,
                                weekList!!
                            )

                        // If lessonList is null, the in-memory add is skipped, but the repository
                        // still gets the new row.
                        InitData.lessonList?.let {
                            it.add(lesson)
                        }
                        // The reload runs after the in-memory list changes and before any
                        // repository write, so it only sees the list.
                        reloadCallback.onReload()

                        // The in-memory LessonBean and the stored Lesson share one id, even when
                        // the clock moves on between them.
                        val lessonName2 = "${requireView().findViewById<AppCompatEditText>(ViewIds.edit_lesson_name).text}"
                        val lessonTeacher = "${requireView().findViewById<AppCompatEditText>(ViewIds.edit_teacher).text}"
                        val lessonLocation = "${requireView().findViewById<AppCompatEditText>(ViewIds.edit_location).text}"
                        // The weeks are stored as text: the list's toString with the brackets
                        // removed, so [1, 3, 5] becomes "1, 3, 5".
                        val lesson2 = Lesson(
                                id,
                                dayOfWeek,
                                start, "",
                                end, "",
                                lessonName2,
                                lessonTeacher,
                                lessonLocation,
                                weekList!!.toString().replace("[", "").replace("]", ""),
                            mColor

                        )

                        repo.insertLessons(lesson2)

                        // Each new lesson also adds a CountDown entry that carries the lesson name
                        // and the chosen colour.
                        val countDown = CountDown(
                            "${requireView().findViewById<AppCompatEditText>(ViewIds.edit_lesson_name).text}", "",
                            9999, 9999, 9999, 9999, 9999,
                            "", mColor, 0
                        )

                        repo.insertCountDowns(countDown)

                    }
                } else {

                    // The old bean is removed by equality and its rebuilt version is appended, so
                    // the edited lesson moves to the end of the list.
                    InitData.lessonList?.let {
                        it.remove(lessonToEdit!!)
                    }
                    // Editing keeps the lesson's existing id rather than taking a new one.
                    val id = lessonToEdit!!.lessonId
                    val lessonName =
                        requireView().findViewById<AppCompatEditText>(ViewIds.edit_lesson_name).text.toString()
                    val location =
                        requireView().findViewById<AppCompatEditText>(ViewIds.edit_location).text.toString()
                    val teacher =
                        requireView().findViewById<AppCompatEditText>(ViewIds.edit_teacher).text.toString()
                    val lesson =
                        LessonBean(
                            id,
                            lessonName,
                            dayOfWeek,
                            start,
                            end,
                            location,
                            teacher,
                            mColor,
                            weekList!!
                        )
                    InitData.lessonList?.let {
                        it.add(lesson)
                    }
                    // Every slot with the old name takes the new name and colour, not just this
                    // one. This matches the name-based colour update and rename made in the
                    // repository below.
                    InitData.lessonList?.let { list ->
                        for (i in list.indices) if (list[i].lessonName == lessonToEdit!!.lessonName) {

                            // LessonBean has copy, so each matching slot is replaced, not changed
                            // in place. If the name is unchanged, the new bean matches too and
                            // just gets the same name and colour again.
                            list[i] = list[i].copy(lessonName = lessonName, color = mColor)
                        }
                    }
                    // As in the create branch, the reload runs before the repository writes.
                    reloadCallback.onReload()

                    run {
                        val lessonName2 = "${requireView().findViewById<AppCompatEditText>(ViewIds.edit_lesson_name).text}"
                        val lessonTeacher = "${requireView().findViewById<AppCompatEditText>(ViewIds.edit_teacher).text}"
                        val lessonLocation = "${requireView().findViewById<AppCompatEditText>(ViewIds.edit_location).text}"
                        val lesson2 = Lesson(
                                    lessonToEdit!!.lessonId,
                                    dayOfWeek,
                                    start, "",
                                    end, "",
                                    lessonName2,
                                    lessonTeacher,
                                    lessonLocation,
                                    weekList!!.toString().replace("[", "").replace("]", ""),
                                mColor
                        )
                        // The new row goes in together with the lesson's old name, day, start and
                        // end. These are read from lessonToEdit, which this handler never
                        // reassigns.
                        repo.updateLesson(lesson2,lessonToEdit!!.lessonName,lessonToEdit!!.dayOfWeek,lessonToEdit!!.start,lessonToEdit!!.end)
                        // Recolouring and renaming both go by the old name, so they reach every
                        // stored lesson with that name, matching the loop over lessonList above.
                        repo.updateLessonColor(lessonToEdit!!.lessonName,mColor)

                        repo.renameLesson(lessonToEdit!!.lessonName,requireView().findViewById<AppCompatEditText>(ViewIds.edit_lesson_name).text.toString())
                    }
                }

                // Both branches end here: refresh widgets, confirm with a toast, close the sheet,
                // and then notify the caller that set saveListener.
                WidgetUpdater.update(requireContext().applicationContext)
                Toasty.success(requireContext(), "保存成功", Toast.LENGTH_SHORT).show()
                dialog?.cancel()
                saveListener?.onAction()
            }
        }

        // Editing mode only: fills the title, text fields, week button and colour button from the
        // lesson. A new lesson keeps the layout's defaults.
        lessonToEdit?.let {

            myView.findViewById<TextView>(ViewIds.edit_title).text = "编辑课程"
            myView.findViewById<EditText>(ViewIds.edit_lesson_name).setText(it.lessonName)
            myView.findViewById<EditText>(ViewIds.edit_location).setText(it.location)
            myView.findViewById<EditText>(ViewIds.edit_teacher).setText(it.teacher)
            // The button shows the list's toString, for example "[1, 2, 3]".
            myView.findViewById<MaterialButton>(ViewIds.pick_weeks).text = "${it.weeks}"
            myView.findViewById<MaterialButton>(ViewIds.pick_color).setTextColor(
                Color.parseColor(
                    if (mColor == "0") {
                        "#000000"
                    } else {
                        // Color.parseColor throws IllegalArgumentException for text it can't
                        // parse, so any colour other than "0" must be a parseable colour string.
                        mColor
                    }
                )
            )
        }

        // The label is built from the day number and the 1-based sections, and the confirm handler
        // rebuilds it the same way.
        myView.findViewById<MaterialButton>(ViewIds.button_pick_time).text =
            "周${CourseWeek.toChineseDigit(dayOfWeek)} 第${start}节-第${end}节"

        myView.findViewById<MaterialButton>(ViewIds.button_pick_time).setOnClickListener {

            // The section count comes from InitData.lessonStyle, so the pickers offer exactly that
            // many sections.
            val maxRange = InitData.lessonStyle.count
            val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_pick_time, null, false)


            // The pickers count sections from 0, and labels add 1. With count 12, maxPause
            // is 11, the pickers run 0..11, and they show 第1节..第12节.
            val sectionNames = arrayOfNulls<String>(maxRange)
            for (index in 0 until maxRange) {
                sectionNames[index] = "第" + (index + 1) + "节"
            }

            val maxPause = maxRange - 1
            // The day picker runs 0..6, so the stored day 1..7 is shifted down by one here and
            // back up on confirm.
            view.findViewById<NumberPicker>(ViewIds.pick_week).apply {

                displayedValues = arrayOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
                minValue = 0
                maxValue = 6
                descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
                value = dayOfWeek - 1
            }

            // The start picker pushes end up whenever start passes it, and the end picker pulls
            // start down, so start never exceeds end. For example, with end at index 3 (第4节),
            // turning start to index 5 also moves end to 5. The initial value is set only after
            // the listener is attached, from the 1-based start minus 1.
            view.findViewById<NumberPicker>(ViewIds.pick_start).apply {

                this.displayedValues = sectionNames
                minValue = 0
                maxValue = maxPause
                descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
                setOnValueChangedListener { _, _, newVal ->
                    if (newVal > view.findViewById<NumberPicker>(ViewIds.pick_end).value) {
                        view.findViewById<NumberPicker>(ViewIds.pick_end).value = newVal
                    }
                }
            }.value = start - 1

            view.findViewById<NumberPicker>(ViewIds.pick_end).apply {

                this.displayedValues = sectionNames
                minValue = 0
                maxValue = maxPause

                descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
                setOnValueChangedListener { _, _, newVal ->
                    if (newVal < view.findViewById<NumberPicker>(ViewIds.pick_start).value) {
                        view.findViewById<NumberPicker>(ViewIds.pick_start).value = newVal
                    }
                }
            }.value = end - 1

            // On confirm, the handler adds 1 to each picker index, writes the results into the
            // captured dayOfWeek, start and end, and relabels the button. If the dialog is not
            // confirmed, these values stay unchanged.
            CustomViewDialog.newInstance(view,
                "请选择上课时间",
                false,
                DialogInterface.OnClickListener { dialog, which ->
                    dayOfWeek = view.findViewById<NumberPicker>(ViewIds.pick_week).value + 1
                    start = view.findViewById<NumberPicker>(ViewIds.pick_start).value + 1
                    end = view.findViewById<NumberPicker>(ViewIds.pick_end).value + 1
                    myView.findViewById<MaterialButton>(ViewIds.button_pick_time).text =
                        "周${CourseWeek.toChineseDigit(dayOfWeek)} 第${start}节-第${end}节"
                },
                null
            ).show(childFragmentManager, "pickTime")
        }

        // The listener starts from the weekList held at bind time (null for a new lesson that has
        // no weeks chosen yet) and writes the confirmed weeks back into weekList.
        myView.findViewById<MaterialButton>(ViewIds.pick_weeks).setOnClickListener(
            PickWeeksClickListener(
                this,
                weekList,
                myView
            )
        )

        // The listener starts from mColor as it stands when the views are bound and writes the
        // confirmed colour back into mColor.
        myView.findViewById<MaterialButton>(ViewIds.pick_color).setOnClickListener(
            PickColorClickListener(this, mColor,myView)
        )

        // A transparent window background lets the sheet layout's own background and shape show
        // through.
        dialog?.let { dlg ->
            dlg.window?.let { it ->
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
    }

    /**
     * setStyle has to run here, before the dialog is created, for the BottomSheetDialog theme to
     * take effect.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_edit_lesson, container, false).apply {
            bindViews(this)
        }
    }

    override fun onStart() {
        super.onStart()
        // This cast only holds because BottomSheetDialogFragment builds a BottomSheetDialog, and
        // design_bottom_sheet is the frame that holds the content.
        val dialog = this.dialog as BottomSheetDialog
        val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)!!
        bottomSheet.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        val contentView = view
        // Expand the sheet to the full content height once it has been laid out
        requireView().post {
            // The post callback runs after layout, so measuredHeight is real. Setting it as the
            // peek height opens the sheet fully at once.
            BottomSheetBehavior.from(contentView!!.parent as View).peekHeight = contentView.measuredHeight
        }
    }


    /**
     * These fields are shared by every instance, and each newInstance call replaces them. The
     * dialog therefore always edits the lesson from the most recent call.
     */
    companion object {

        private var saveListener: ActionCallback? = null
        private var lessonToEdit: LessonBean? = null
        /**
         * Reading this before any newInstance call throws UninitializedPropertyAccessException.
         */
        private lateinit var reloadCallback: ReloadCallback

        /**
         * Only the day and sections go into the arguments bundle. The lesson and both callbacks
         * are kept in the companion fields above.
         */
        fun newInstance(
            lesson: LessonBean?, dayOfWeek: Int, start: Int, end: Int,
            saveListener: ActionCallback?,
            reloadCallback: ReloadCallback
        ): EditLessonDialog {

            Companion.saveListener = saveListener
            lessonToEdit = lesson
            Companion.reloadCallback = reloadCallback

            return EditLessonDialog().apply {
                arguments = Bundle().apply {
                    putInt("dayOfWeek", dayOfWeek)
                    // Both are 1-based section numbers.
                    putInt("start", start)
                    putInt("end", end)
                }

            }
        }
    }
}
