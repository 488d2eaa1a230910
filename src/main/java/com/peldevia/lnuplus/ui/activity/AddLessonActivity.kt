/*
 * Builds a new lesson from one or more time-slot cards and saves one record per card. Each card is
 * inflated into a list, and its day/period picker and week picker store their results in two maps
 * keyed by the card's title text. Saving first checks the name. It then fills defaults for any
 * card whose pickers were never confirmed: the day and period from the intent's "time" bundle, and
 * every week. For each card it adds a LessonBean to InitData.lessonList and inserts a Lesson
 * through TimetableRepository. After the last card it inserts a CountDown, shows a toast, calls
 * WidgetUpdater.update and finishes with RESULT_OK, while back and toolbar navigation ask before
 * leaving without saving.
 */
package com.peldevia.lnuplus.ui.activity

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import app.view.ids.ViewIds
import app.crypto.CourseWeek
import app.crypto.StatusBarUtils
import app.crypto.WidgetUpdater
import app.callback.IntListCallback
import app.lesson.dialog.CustomViewDialog
import app.lesson.dialog.MessageDialog
import app.ui.adapter.WeekGridAdapter

import com.shixia.colorpickerview.OnColorChangeListener

import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.shixia.colorpickerview.ColorPickerView
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.base.BaseActivity
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.LessonBean
import com.peldevia.lnuplus.model.room.CountDown
import com.peldevia.lnuplus.model.room.Lesson
import com.peldevia.lnuplus.model.room.TimetableRepository

import es.dmoral.toasty.Toasty

class AddLessonActivity : BaseActivity() {
    /**
     * Cards that are still on screen, in the order they were added; saving walks this list, and a
     * card's index becomes the suffix of its lesson id.
     */
    private var lessonViews = ArrayList<View>()
    /**
     * Maps a card title to [weekday, start period, end period], all 1-based, but only after that
     * card's time dialog has been confirmed.
     */
    private val timeSlotsByTitle = HashMap<String, ArrayList<Int>>()
    /**
     * Maps a card title to the weeks confirmed in its week dialog; entries of deleted cards stay
     * here but are never read, because titles are not reused.
     */
    private val weekListsByTitle = HashMap<String, ArrayList<Int>>()
    /**
     * "0" marks the default colour, which the colour button shows as black; any other value is a
     * "#rrggbb" string.
     */
    private var lessonColor = "0"
    /**
     * Default weekday and period, 1-based, read from the intent; they preselect the pickers and
     * fill in cards whose time was never chosen.
     */
    private var dayOfWeek = 1
    private var time = 1
    private var slotCount = 0

    /**
     * The 500 ms delay on the main-thread Handler gives the just-added card time to be laid out,
     * so fullScroll reaches its real bottom.
     */
    private fun scrollToBottom(scrollView: ScrollView) {
        Handler().postDelayed(object : Runnable {
            override fun run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN)
            }

        }, 500)
    }

    private fun addTimeSlot() {
        // Inflating against the layout supplies its layout params, while attachToRoot false leaves
        // adding the view to the next step.
        val lessonView =
            LayoutInflater.from(this).inflate(
                R.layout.item_add_lesson,
                findViewById<LinearLayout>(ViewIds.add_lesson_layout),
                false
            )
        findViewById<LinearLayout>(ViewIds.add_lesson_layout).run {
            addView(lessonView)
        }
        val scrollView = findViewById<ScrollView>(ViewIds.scrollview_add)
        scrollToBottom(scrollView)
        //在夜间模式下修改UI
        if (isNight) {
            lessonView.findViewById<CardView>(ViewIds.add_lesson_cardview)
                .run {
                    setCardBackgroundColor(Color.BLACK)
                }
            lessonView.findViewById<TextView>(R.id.edit_title).run {
                setTextColor(Color.WHITE)
            }
            lessonView.findViewById<Button>(R.id.pick_weeks).run {
                setTextColor(Color.WHITE)
            }
            lessonView.findViewById<Button>(R.id.button_pick_time).run {
                setTextColor(Color.WHITE)
            }
        }
        // Deleting a card must drop it from both the layout and this list; otherwise the save loop
        // would still write a lesson for it.
        lessonViews.add(lessonView)
        lessonView.findViewById<Button>(R.id.button_del_lesson).setOnClickListener {
            // The card is removed only from the dialog's positive button; cancelling leaves it in
            // place.
            MessageDialog.newInstance(
                "警告",
                "你要删除这个时间段吗",
                false,
                DialogInterface.OnClickListener { dialog, which ->
                    findViewById<LinearLayout>(ViewIds.add_lesson_layout).run {
                        removeView(lessonView)
                        lessonViews.remove(lessonView)
                    }
                },
                null
            ).show(supportFragmentManager, "addlesson")
        }
        lessonView.findViewById<TextView>(R.id.edit_title).run {
            // The title number counts every slot added, deleted ones too, so the first slot is
            // "时段1" and no two slots share a title. Later maps look slots up by this text.
            text = "时段${++slotCount}"
        }

        // Each opening of the dialog builds a fresh picker view preset from dayOfWeek and time,
        // not from this card's earlier choice.
        lessonView.findViewById<Button>(R.id.button_pick_time).setOnClickListener {
            val lessonCount = InitData.lessonStyle.count
            val pickerView =
                LayoutInflater.from(this).inflate(R.layout.dialog_week_picker, null, false)
            // Labels run "第1节" to "第n节", where n is InitData.lessonStyle.count; picker values are
            // 0-based indexes into them.
            val lessonDigits = Array(lessonCount) { "" }
            for (lesson in 1..lessonCount) {
                lessonDigits[lesson - 1] = "第${lesson}节"
            }
            val dayPicker = pickerView.findViewById<NumberPicker>(ViewIds.pick_week)
            dayPicker.displayedValues = arrayOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
            dayPicker.minValue = 0
            dayPicker.maxValue = 6
            dayPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            // dayOfWeek 3 becomes index 2, which shows "周三".
            dayPicker.value = dayOfWeek - 1
            //开始时间
            val startPicker = pickerView.findViewById<NumberPicker>(ViewIds.pick_start)
            startPicker.displayedValues = lessonDigits
            startPicker.minValue = 0
            startPicker.maxValue = lessonCount - 1
            startPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            // Keeps start no later than end: moving start to index 5 while end is at 3 pushes end
            // to 5, and the end listener below mirrors this.
            startPicker.setOnValueChangedListener { picker, oldVal, newVal ->
                val endPicker = pickerView.findViewById<NumberPicker>(ViewIds.pick_end)
                if (newVal > endPicker.value) {
                    endPicker.value = newVal
                }
            }
            // Start and end both begin at the same period, so an untouched dialog gives a
            // one-period slot.
            startPicker.value = time - 1
            //结束时间
            val endPicker = pickerView.findViewById<NumberPicker>(ViewIds.pick_end)
            endPicker.displayedValues = lessonDigits
            endPicker.minValue = 0
            endPicker.maxValue = lessonCount - 1
            endPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            endPicker.setOnValueChangedListener { picker, oldVal, newVal ->
                if (newVal < startPicker.value) {
                    startPicker.value = newVal
                }
            }
            endPicker.value = time - 1

            CustomViewDialog.newInstance(
                pickerView,
                "请选择上课时间",
                false,
                DialogInterface.OnClickListener { _, _ ->
                    val weekday = pickerView.findViewById<NumberPicker>(ViewIds.pick_week).value + 1
                    val startTime = pickerView.findViewById<NumberPicker>(ViewIds.pick_start).value + 1
                    val endTime = pickerView.findViewById<NumberPicker>(ViewIds.pick_end).value + 1
                    val timeDetail = ArrayList<Int>().apply {
                        add(weekday)
                        add(startTime)
                        add(endTime)
                    }
                    // The title text is the key the save loop later uses to find this card's
                    // times.
                    timeSlotsByTitle[lessonView.findViewById<TextView>(R.id.edit_title).text.toString()] = timeDetail
                    lessonView.findViewById<Button>(R.id.button_pick_time).run {
                        text =
                            "周${CourseWeek.toChineseDigit(weekday)} 第${startTime}节-第${endTime}节"
                    }
                },
                null
            ).show(supportFragmentManager, "pickTime")
        }

        lessonView.findViewById<Button>(R.id.pick_weeks).setOnClickListener {
            val view =
                LayoutInflater.from(this).inflate(R.layout.grid_view_pick_weeks, null, false)
            // Holds the list last passed to onIntsLoaded; if confirmed before any call, the empty
            // list made here is stored.
            var weekList = ArrayList<Int>()
            var weekListCallback = object : IntListCallback {
                override fun onIntsLoaded(intList: List<Int>) {
                    // The cast requires the adapter to hand back an ArrayList; any other List type
                    // would throw ClassCastException.
                    weekList = intList as ArrayList<Int>
                }

            }
            view.findViewById<GridView>(ViewIds.pick_weeks_view).run {
                adapter =
                    WeekGridAdapter(this@AddLessonActivity, null, weekListCallback)
            }
            CustomViewDialog.newInstance(
                view,
                "请选择上课周数",
                false,
                DialogInterface.OnClickListener { dialog, which ->
                    lessonView.findViewById<Button>(R.id.pick_weeks).run {
                        // Shows the list in its toString form, for example "[1, 3, 5]".
                        text = "${weekList.toString()}"
                    }
                    weekListsByTitle[lessonView.findViewById<TextView>(R.id.edit_title).text.toString()] = weekList
                },
                null
            ).show(supportFragmentManager, "pickWeek")
            // Builds a new adapter with the same null first argument as the one set above, so the
            // grid returns to its opening state.
            view.findViewById<MaterialButton>(ViewIds.all_week).run {
                setOnClickListener {
                    view.findViewById<GridView>(ViewIds.pick_weeks_view).run {
                        adapter =
                            WeekGridAdapter(this@AddLessonActivity, null, weekListCallback)
                    }
                }
            }
            view.findViewById<MaterialButton>(ViewIds.dan_week).run {
                setOnClickListener {
                    // Odd weeks up to weekCount: with 5 weeks this passes [1, 3, 5] to the
                    // adapter.
                    val countWeek = InitData.lessonStyle.weekCount
                    val weeks = ArrayList<Int>().apply {
                        for (i in 1..countWeek) {
                            if (i % 2 != 0) {
                                add(i)
                            }
                        }
                    }
                    view.findViewById<GridView>(ViewIds.pick_weeks_view).run {
                        adapter = WeekGridAdapter(
                            this@AddLessonActivity,
                            weeks,
                            weekListCallback
                        )
                    }
                }
            }
            view.findViewById<MaterialButton>(ViewIds.shuang_week).run {
                setOnClickListener {
                    // Even weeks up to weekCount: with 16 weeks this passes [2, 4, …, 16].
                    val countWeek = InitData.lessonStyle.weekCount
                    val weeks = ArrayList<Int>().apply {
                        for (i in 1..countWeek) {
                            if (i % 2 == 0) {
                                add(i)
                            }
                        }
                    }
                    view.findViewById<GridView>(ViewIds.pick_weeks_view).run {
                        adapter = WeekGridAdapter(
                            this@AddLessonActivity,
                            weeks,
                            weekListCallback
                        )
                    }
                }
            }
        }
    }

    /**
     * Sets up the screen once: title, status bar, night background, toolbar back handling, the
     * first card and the two buttons that add cards and pick a colour.
     */
    private fun initViews() {
        title = "添加课程"
        // color here is the activity's own property, not the local colour string declared in the
        // picker handler below.
        StatusBarUtils.setStatusBarColor(this, color)
        if (isNight) {
            findViewById<ConstraintLayout>(ViewIds.constraintLayout2).run {
                setBackgroundColor(Color.BLACK)
            }
        }
        getToolbar()?.run {
            setNavigationOnClickListener {
                showExitDialog()
            }
        }
        // One card exists from the start, so a save with no extra cards still writes one lesson.
        addTimeSlot()
        findViewById<ExtendedFloatingActionButton>(ViewIds.fab_add_lesson).setOnClickListener {
            addTimeSlot()
        }
        findViewById<MaterialButton>(ViewIds.pick_my_color).setOnClickListener {
            val view =
                LayoutInflater.from(this).inflate(R.layout.pick_color, null, false)
            // Starts as "#ff0000", so confirming without moving the picker saves that colour.
            var color = "#ff0000"
            val dialogFragment = CustomViewDialog.newInstance(
                view,
                "请选择课程背景颜色",
                false,
                DialogInterface.OnClickListener { _, _ ->
                    lessonColor = color
                    // Colours the button's text to preview the choice, mapping the "0" default to
                    // black.
                    findViewById<MaterialButton>(ViewIds.pick_my_color).setTextColor(
                        Color.parseColor(
                            if (lessonColor == "0") {
                                "#000000"
                            } else {
                                lessonColor
                            }
                        )
                    )
                },
                null
            )
            dialogFragment.show(supportFragmentManager, "pickColor")
            view.findViewById<ColorPickerView>(ViewIds.color_pick_view).run {
                setOnColorChangeListener(object : OnColorChangeListener {
                    override fun colorChanged(selectedColor: Int) {
                        // %08x writes the colour as eight ARGB hex digits, and substring(2) drops
                        // the alpha: 0xFF33AA55 gives "ff33aa55" and then "#33aa55".
                        color = String.format("%08x", selectedColor).run {
                            "#" + this.substring(2, length)
                        }
                    }

                })
            }
            // Resets to the "0" default and closes the dialog without going through its positive
            // button.
            view.findViewById<MaterialButton>(ViewIds.button_color_default).run {
                setOnClickListener {
                    lessonColor = "0"
                    findViewById<MaterialButton>(ViewIds.pick_my_color).setTextColor(
                        Color.parseColor(
                            "#000000"
                        )
                    )
                    dialogFragment.dismiss()
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_lesson)
        initViews()
        // Requires the launching intent to carry a "time" bundle, or the !! throws. initViews runs
        // first, but the pickers read dayOfWeek and time only when clicked, so the values are set
        // by then.
        intent.getBundleExtra("time")!!.run {
            dayOfWeek = getInt("day_of_week")
            time = getInt("time")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.save_lesson, menu)
        return true
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true on the key-down of back consumes it, so the activity does not close until
        // the dialog confirms.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_DOWN) {
            showExitDialog()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun showExitDialog() {
        MessageDialog.newInstance(
            "警告",
            "你真的要返回吗？从这里返回数据就不保存了噢，如果想保存数据请点击右上角保存按钮。",
            false,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // Leaves without writing anything; cards and picker results exist only in this
                    // activity's memory.
                    finish()
                }

            },
            null
        ).show(supportFragmentManager, "addLesson")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.save_lesson -> {
                // The name must be non-empty and at most 30 characters; either failure sets an
                // error on the field and saves nothing.
                if (findViewById<AppCompatEditText>(ViewIds.edit_lesson_name_add).text.toString()
                        .isEmpty()
                ) {
                    findViewById<TextInputLayout>(ViewIds.til_lesson_name_add).run {
                        error = "课程名称不能为空呀~"
                        isErrorEnabled = true
                    }
                } else if (findViewById<AppCompatEditText>(ViewIds.edit_lesson_name_add).text.toString().length > 30) {
                    findViewById<TextInputLayout>(ViewIds.til_lesson_name_add).run {
                        error = "课程名称过长，我可能记不住~"
                        isErrorEnabled = true
                    }
                } else {
                    // If every card was deleted, the loop body never runs, so nothing is saved and
                    // the screen stays open.
                    lessonViews.forEach {
                        findViewById<TextInputLayout>(ViewIds.til_lesson_name_add).run {
                            isErrorEnabled = false
                        }
                        // A new repository object is built for each card.
                        val reps = TimetableRepository(this)
                        // A card whose week dialog was never confirmed gets every week from 1 to
                        // weekCount.
                        if (weekListsByTitle[it.findViewById<TextView>(R.id.edit_title).text.toString()] == null) {
                            val list = ArrayList<Int>().apply {
                                for (index in 1..InitData.lessonStyle.weekCount) {
                                    add(index)
                                }
                            }
                            weekListsByTitle[it.findViewById<TextView>(R.id.edit_title).text.toString()] =
                                list
                        }
                        // A card whose time was never confirmed gets [dayOfWeek, time, time], a
                        // single period on the intent's day.
                        if (timeSlotsByTitle[it.findViewById<TextView>(R.id.edit_title).text.toString()] == null) {
                            val list = ArrayList<Int>().apply {
                                add(dayOfWeek)
                                add(time)
                                add(time)
                            }
                            timeSlotsByTitle[it.findViewById<TextView>(R.id.edit_title).text.toString()] =
                                list
                        }
                        // The id is the current time, then the slot's place, so each slot of a save
                        // has its own.
                        val lessonId = "${CourseWeek.timeId}-${lessonViews.indexOf(it)}"
                        // LessonBean takes the day, start and end in that order from the stored
                        // triple, followed by location, teacher, colour and the week list.
                        val lesson = LessonBean(
                            lessonId,
                            findViewById<AppCompatEditText>(ViewIds.edit_lesson_name_add).text.toString(),
                            timeSlotsByTitle[it.findViewById<TextView>(R.id.edit_title).text.toString()]!![0],
                            timeSlotsByTitle[it.findViewById<TextView>(R.id.edit_title).text.toString()]!![1],
                            timeSlotsByTitle[it.findViewById<TextView>(R.id.edit_title).text.toString()]!![2],
                            it.findViewById<EditText>(R.id.edit_location).text.toString(),
                            it.findViewById<EditText>(R.id.edit_teacher).text.toString(),
                            lessonColor,
                            weekListsByTitle[it.findViewById<TextView>(R.id.edit_title).text.toString()]!!
                        )
                        // When InitData.lessonList is null, the bean is not kept there, but the
                        // Room insert below still runs.
                        InitData.lessonList?.add(lesson)
                        // In the Room record the weeks become plain text with the brackets
                        // removed: [1, 2, 3] is stored as "1, 2, 3".
                        val lessonRoom = Lesson(
                            lessonId,
                            timeSlotsByTitle[it.findViewById<TextView>(R.id.edit_title).text.toString()]!![0],
                            timeSlotsByTitle[it.findViewById<TextView>(R.id.edit_title).text.toString()]!![1],
                            "",
                            timeSlotsByTitle[it.findViewById<TextView>(R.id.edit_title).text.toString()]!![2],
                            "",
                            findViewById<AppCompatEditText>(ViewIds.edit_lesson_name_add).text.toString(),
                            it.findViewById<EditText>(R.id.edit_teacher).text.toString(),
                            it.findViewById<EditText>(R.id.edit_location).text.toString(),
                            weekListsByTitle[it.findViewById<TextView>(R.id.edit_title).text.toString()]!!.toString().replace(
                                "[",
                                ""
                            ).replace(
                                "]",
                                ""
                            ),
                            lessonColor
                        )
                        reps.insertLessons(lessonRoom)
                        // The countdown, toast and finish come once, after the last slot.
                        if (it !== lessonViews.last()) return@forEach
                        // One countdown entry is written for the whole lesson, carrying its name
                        // and colour.
                        val countDown = CountDown(
                            findViewById<AppCompatEditText>(ViewIds.edit_lesson_name_add).text.toString(),
                            "", 9999, 9999, 9999, 9999, 9999, "", lessonColor, 0
                        )
                        reps.insertCountDowns(countDown)
                        Toasty.success(this, "保存成功", Toast.LENGTH_SHORT).show()
                        WidgetUpdater.update(applicationContext)
                        // RESULT_OK tells the caller that at least one lesson was written.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }
        }
        // Returns true for every menu item, the handled save action and any other alike.
        return true
    }
}
