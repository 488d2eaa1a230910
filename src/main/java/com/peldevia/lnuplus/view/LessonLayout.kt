/*
 * Draws a weekly timetable grid inside this LinearLayout, with a header row of dates, a column of
 * section numbers and one column of lesson cells per weekday. bind() is the only entry point, and
 * its order matters: it stores the inputs, picks a column mapping (Monday-first or Sunday-first),
 * builds the date headers and the time column, filters the lessons, and then calls renderCell for
 * every day and section. renderCell shares the `cell` field with createLessonButton, so a lesson
 * that starts inside a span already drawn is merged into that button instead of getting a new one.
 * In Sunday-first mode, currentWeek is briefly lowered by one around every Sunday lesson.
 * Long-pressing a date header cuts or pastes that day's lessons through the shared companion
 * clipboard.
 */
package com.peldevia.lnuplus.view

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.peldevia.lnuplus.R
import app.view.ids.ViewIds
import app.ui.adapter.LessonPagerAdapter
import app.callback.ReloadCallback
import app.lesson.dialog.LastLessonLayoutData
import com.peldevia.lnuplus.component.LessonDetailDialog
import app.crypto.ColorHelper
import app.crypto.CourseWeek
import app.crypto.WidgetUpdater
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.LessonBean
import com.peldevia.lnuplus.model.LessonStyle
import com.peldevia.lnuplus.model.room.Lesson
import com.peldevia.lnuplus.model.room.TimetableRepository
import com.peldevia.lnuplus.ui.activity.AddLessonActivity
import es.dmoral.toasty.Toasty
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * 绘制课表的View
 * @param context 应用上下文
 * @param attrs 参数
 * @param defStyleAttr 主题参数
 */
class LessonLayout @JvmOverloads constructor(context: Context, attrs : AttributeSet? = null, defStyleAttr : Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * 当前显示的课程列表（不显示非本周课程时只包含本周的课程）
     */
    private lateinit var lessonList : ArrayList<LessonBean>

    /**
     * 全部课程列表（包含其他周的课程）
     */
    private lateinit var allLessonList : ArrayList<LessonBean>

    /**
     * 每天的课程列布局map
     */
    private lateinit var layoutMap : MutableMap<Int, LinearLayout>

    /**
     * 每天的日期布局map（包含了第0项的时间列）
     */
    private lateinit var dateLayoutMap : MutableMap<Int, LinearLayout>

    /**
     * 显示周数，1、2、3、...
     */
    private var currentWeek = 1

    /**
     * 基准周次，用于计算显示周与今天所在周的差
     */
    private var firstWeek = 1

    /**
     * 间隔、课程样式、颜色、透明等信息
     */
    private lateinit var lessonStyle : LessonStyle

    /**
     * 是否只读。如果是只读，则关掉所有长按、点击响应
     */
    private var readOnly : Boolean = false

    /**
     * 上一次记录的位置，防止重复添加项
     */
    private var cell : LastLessonLayoutData? = null

    /**
     * 上课的天数
     */
    private var dayCount = 5

    /**
     * Fragment管理器，用于显示课程对话框
     */
    private var fragmentManager : FragmentManager? = null

    /**
     * 用于启动添加课程Activity的Fragment
     */
    private var fragment : Fragment? = null

    /**
     * 课表Adapter实例
     */
    private var adapter : LessonPagerAdapter? = null

    /**
     * Companion fields are shared by every LessonLayout instance. A cut made on one page can
     * therefore be pasted on another page, and cutMode switches the date-header long press between
     * cutting and pasting.
     */
    companion object {
        /**
         * 是否已剪切课程、等待粘贴
         */
        var cutMode = false

        /**
         * 已剪切的课程
         */
        var clipboardLessons = ArrayList<LessonBean>()

        /**
         * 剪切时的周次
         */
        var clipboardWeek = 1
    }

    /**
     * 重置每天的布局（周一到周五，按需显示周末）
     */
    private fun resetWeekLayouts() {
        // Keys are day numbers (1 = Monday … 7 = Sunday) and values are the column views.
        // renderCell adds each cell to layoutMap[dayOfWeek], so this mapping decides which column
        // a day is drawn in.
        layoutMap = mutableMapOf(
            1 to findViewById<LinearLayout>(ViewIds.Mon_layout),
            2 to findViewById<LinearLayout>(ViewIds.Tues_layout),
            3 to findViewById<LinearLayout>(ViewIds.Wed_layout),
            4 to findViewById<LinearLayout>(ViewIds.Thur_layout),
            5 to findViewById<LinearLayout>(ViewIds.Fri_layout)
        )
        // 先把周末的布局容器拿出来，不管要不要显示都要
        val saturdayLayout = findViewById<LinearLayout>(ViewIds.Sat_layout)
        val sundayLayout = findViewById<LinearLayout>(ViewIds.Sun_layout)

        // Weight 3 gives each weekend column the same share as the other day columns. Width 0 with
        // weight 0 collapses them to nothing.
        if (lessonStyle.showWeekend)
        {
            val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3.0f)

            saturdayLayout.layoutParams = lp
            sundayLayout.layoutParams = lp

            layoutMap[6] = saturdayLayout
            layoutMap[7] = sundayLayout
            dayCount = 7
        }
        else
        {
            val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f)

            saturdayLayout.layoutParams = lp
            sundayLayout.layoutParams = lp

            // The weekend columns stay in the map even when hidden. bind iterates every key, so
            // cells for days 6 and 7 are still created, inside zero-width columns.
            layoutMap[6] = saturdayLayout
            layoutMap[7] = sundayLayout
            // dayCount limits how many date headers renderDateHeaders creates: 5 gives Monday to
            // Friday only.
            dayCount = 5
        }

        // Clearing is needed because bind can run again on the same inflated layout; otherwise old
        // cells would stack under new ones.
        layoutMap.values.forEach {
            it.removeAllViews()     // 清空当前View上的单元格
        }
    }

    // 从周日开始排列时的布局（周日放在第一列）
    private fun shiftWeekLayouts() {
        // Only called when showWeekend is also on, so both weekend columns are always made visible
        // here.
        findViewById<LinearLayout>(ViewIds.Sat_layout).layoutParams =
            LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                3.0f
            )
        findViewById<LinearLayout>(ViewIds.Sun_layout).layoutParams =
            LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                3.0f
            )
        // The view ids name physical column positions, not days. Monday lessons go into the second
        // column (the Tues_layout view) and Sunday lessons into the first (the Mon_layout view),
        // which puts Sunday at the left.
        layoutMap = mutableMapOf(
            1 to findViewById<LinearLayout>(ViewIds.Tues_layout),
            2 to findViewById<LinearLayout>(ViewIds.Wed_layout),
            3 to findViewById<LinearLayout>(ViewIds.Thur_layout),
            4 to findViewById<LinearLayout>(ViewIds.Fri_layout),
            5 to findViewById<LinearLayout>(ViewIds.Sat_layout),
            6 to findViewById<LinearLayout>(ViewIds.Sun_layout),
            7 to findViewById<LinearLayout>(ViewIds.Mon_layout)
        )

        // Sunday-first mode always shows all seven days.
        dayCount = 7
        layoutMap.values.forEach {
            it.removeAllViews()
        }
    }

    /**
     * 某天所在的周：从周日开始排列时，周日一列属于上一周
     */
    private fun weekOf(dayOfWeek: Int) =
        if (dayOfWeek == 7 && lessonStyle.sundayFirst && lessonStyle.showWeekend) currentWeek - 1 else currentWeek

    /**
     * 渲染时间竖行（第1、2、3、...节课）
     */
    private fun renderTimeColumn() {
        // 清空时间列
        rootView.findViewById<LinearLayout>(ViewIds.time_layout).removeAllViews()

        // 即将添加的时间单元格
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            lessonStyle.height
        ).apply {
            // The same height and topMargin are used by every cell, so each time label lines up
            // with its row of lessons.
            topMargin = lessonStyle.heightDistant
        }
        // lessonStyle.count may already have been raised by bind to the latest lesson end, so the
        // labels cover every drawn section.
        for (i in 1..lessonStyle.count) {   // 遍历每一节课
            val time = Button(context)      // 创建一个按钮
            var auxiliaryText = ""

            // 判断是否按照顺序显示第几节课（1、2、3、4、5）
            if (lessonStyle.showTimeCount)
                // Example: with both options on, section 3 gets "3" followed by a newline and
                // lessonTime[2]. With showTimeCount off, the text starts with that newline.
                auxiliaryText += "$i"
            // 判断是否显示第i节课的时间
            if (lessonStyle.showTime) {
                // If lessonTime has fewer entries than count, the index error is swallowed and
                // that section shows only its number.
                try {
                    auxiliaryText += "\n${lessonStyle.lessonTime[i.minus(1)]}"
                } catch (e : Exception) {}
            }

            time.apply {
                text = auxiliaryText
                textSize = lessonStyle.timeTextSize.toFloat()
                // 内边距为0
                setPadding(0, 0, 0, 0)
                try {
                    // An unparsable colour string falls back to white instead of failing the whole
                    // render.
                    setTextColor(Color.parseColor(lessonStyle.dateAndTimeTextColor))
                } catch (e : Exception) {
                    setTextColor(Color.WHITE)
                }
                // 透明底
                setBackgroundColor(Color.TRANSPARENT)
                // 应用参数
                layoutParams = lp
            }
            rootView.findViewById<LinearLayout>(ViewIds.time_layout).addView(time)
        }
    }

    /**
     * 准备"日期-时间"参数和明细布局
     */
    private fun setupDateLayouts() {
        // Key 0 is the header cell above the time column, where renderDateHeaders puts the month
        // label.
        dateLayoutMap = mutableMapOf(
            0 to findViewById<LinearLayout>(ViewIds.date_time_layout),    // 时间列
            1 to findViewById<LinearLayout>(ViewIds.date_Mon_layout),     // 周一
            2 to findViewById<LinearLayout>(ViewIds.date_Tues_layout),    // 周二
            3 to findViewById<LinearLayout>(ViewIds.date_Wed_layout),     // 周三
            4 to findViewById<LinearLayout>(ViewIds.date_Thur_layout),    // 周四
            5 to findViewById<LinearLayout>(ViewIds.date_Fri_layout)      // 周五
        )
        // 包含周末
        if (lessonStyle.showWeekend)
        {
            val lp = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                3.0f
            )
            findViewById<LinearLayout>(ViewIds.date_Sat_layout).layoutParams = lp
            findViewById<LinearLayout>(ViewIds.date_Sun_layout).layoutParams = lp

            dateLayoutMap[6] = findViewById(ViewIds.date_Sat_layout)
            dateLayoutMap[7] = findViewById(ViewIds.date_Sun_layout)
            // dayCount is set again here. This is the value renderDateHeaders reads, since it runs
            // after both layout helpers.
            dayCount = 7
        }
        // 不包含周末
        else
        {
            val lp = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0.0f
            )
            findViewById<LinearLayout>(ViewIds.date_Sat_layout).layoutParams = lp
            findViewById<LinearLayout>(ViewIds.date_Sun_layout).layoutParams = lp

            dateLayoutMap[6] = findViewById(ViewIds.date_Sat_layout)
            dateLayoutMap[7] = findViewById(ViewIds.date_Sun_layout)
            dayCount = 5
        }
        // Clears the previous headers so a rebind does not duplicate the date row.
        dateLayoutMap.values.forEach { it.removeAllViews() }
    }

    /**
     * 绑定课程数据并渲染课表
     */
    fun bind(
        lessonList: ArrayList<LessonBean>,      // 课程列表
        lessonStyle: LessonStyle,               // 课程样式
        week: Int,                              // 当前周
        firstWeek: Int,                         // 基准周次
        fragmentManager: FragmentManager?,      // FragmentManager
        readOnly: Boolean,                      // 是否只读
        fragment: Fragment?,                    // 传入Fragment实例
        adapter: LessonPagerAdapter?            // 传入适配器实例
    ) {
        // Inflates the layout into this view on the first bind; on later binds the remove calls
        // below clear old content before redrawing.
        if (childCount == 0) LayoutInflater.from(context).inflate(R.layout.layout_lesson, this)

        // Colours are loaded before any cell is built, because createLessonButton and renderCell
        // call ColorHelper.colorFor for lessons whose colour is "0".
        ColorHelper.loadColors(context)
        var thisWeekLessonCount = 0
        this.lessonStyle = lessonStyle
        this.lessonList = lessonList
        // allLessonList keeps the unfiltered list. The detail dialog uses it when
        // detailShowNotInThisWeek is set, even after lessonList is filtered.
        this.allLessonList = lessonList
        // currentWeek may be changed below (Sunday-first on a Sunday). firstWeek is kept
        // separately so renderDateHeaders can compute the offset from today's week.
        this.currentWeek = week
        this.firstWeek = firstWeek
        this.fragmentManager = fragmentManager
        this.readOnly = readOnly
        this.fragment = fragment
        this.adapter = adapter
        // Resetting cell stops the first cell of this bind from merging into a button left over
        // from an earlier bind.
        cell = null

        // 如果是夜间模式，日期时间文字改为白色，透明度最多为100
        if (context.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
                .getBoolean("night", false)
        ) {
            // This writes into the LessonStyle object the caller passed in, so the night-mode
            // colour stays on that object after bind returns.
            lessonStyle.dateAndTimeTextColor = "#FFFFFF"
            // Caps alpha at 100: an alpha of 180 becomes 100, while 60 stays 60.
            lessonStyle.alpha = 100.coerceAtMost(lessonStyle.alpha)
        }

        for (i in lessonList) {
            // Raises count to the latest section any lesson ends at. Example: count 10 and a
            // lesson ending at 12 gives 12 rows in both the time column and the grid.
            if (i.end > lessonStyle.count)
                lessonStyle.count = i.end

            // This count uses the week argument as passed, before the Sunday-first adjustment
            // below.
            if (i.weeks.contains(week))
                thisWeekLessonCount++
        }
        // 如果本周没课，显示无课图片
        // 区分是真的一节课都没有还是设置了显示非本周的课但是本周没课
        if (lessonList.isEmpty() || (!lessonStyle.showNotInThisWeek && thisWeekLessonCount == 0)) {
            // The empty-state image is loaded only in these cases; otherwise the ImageView is left
            // as it is.
            Glide.with(context).load(resources.getDrawable(R.mipmap.ic_empty))
                .into(rootView.findViewById<ImageView>(ViewIds.imageView_empty))
        }

        // 从周日开始的表格排布
        if (lessonStyle.sundayFirst && lessonStyle.showWeekend) {
            // Example: bound with week 5 on a Sunday, currentWeek becomes 6. The Monday–Saturday
            // columns then use week 6, while weekOf gives week 5 for the Sunday column at the far
            // left.
            shiftWeekLayouts()

            if (CourseWeek.dayOfWeek == 7)
                currentWeek++
        }
        else
            resetWeekLayouts()

        // 日期明细行
        setupDateLayouts()

        // 日期头（周次、具体每天的日期）
        renderDateHeaders()
        // Runs after renderDateHeaders, so both see the already adjusted currentWeek.
        renderTimeColumn()
        if (!lessonStyle.showNotInThisWeek) {
            val lessonListNow = ArrayList<LessonBean>()
            for (i in lessonList) {
                // A Sunday lesson in Sunday-first mode belongs to the previous week. currentWeek
                // is lowered for the check and restored right after, so later lessons are
                // unaffected.
                if (i.dayOfWeek == 7 && lessonStyle.sundayFirst && lessonStyle.showWeekend)
                    currentWeek--
                if (i.weeks.contains(currentWeek))
                    lessonListNow.add(i)
                if (i.dayOfWeek == 7 && lessonStyle.sundayFirst && lessonStyle.showWeekend)
                    currentWeek++
            }
            // Only lessonList is filtered. allLessonList still holds every lesson for the detail
            // dialog.
            this.lessonList = lessonListNow
        }

        // 遍历每天，遍历每节课，渲染每一个课程单元格
        for (i in layoutMap) {
            // Days are the outer loop and sections the inner loop, in ascending order. renderCell
            // relies on this: it merges only into the last button created, which must be on the
            // same day and an earlier section.
            for (u in 1..(lessonStyle.count))
                renderCell(i.key, u)
        }
    }

    /**
     * 创建一个空置按钮
     * @param dayOfWeek 第几天：周一1，周二2...
     * @param time 第几节课
     * @return 空置按钮
     */
    private fun createEmptyButton(dayOfWeek: Int, time: Int) = Button(context).apply {
        // Clearing the Button's default minimum height lets an empty cell shrink to exactly
        // lessonStyle.height, keeping it level with the time column.
        minHeight = 0
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            lessonStyle.height
        ).apply {
            topMargin = lessonStyle.heightDistant
        }
        setBackgroundColor(Color.TRANSPARENT)
        layoutParams = lp
        // In read-only mode the empty cell gets no listener, so long presses do nothing.
        if (!readOnly) {
            // 长按时间，启动添加课程Activity
            setOnLongClickListener {
                // The day and section travel to AddLessonActivity as a Bundle stored under the
                // "time" extra.
                val args = Bundle().apply {
                    putInt("day_of_week", dayOfWeek)
                    putInt("time", time)
                }
                // Started through the fragment with request code 6, so the result goes back to
                // that fragment. If fragment is null nothing starts, but the long press is still
                // consumed.
                fragment?.startActivityForResult(
                    Intent(context, AddLessonActivity::class.java).putExtra("time", args),
                    6    // 请求码
                )
                true
            }
        }
    }

    /**
     * 渲染课程方格
     * @param dayOfWeek 第几天
     * @param time 第几节
     */
    private fun renderCell(dayOfWeek: Int, time: Int) {
        /**
         * A.满足：
         *      上次渲染的不为null
         * B.满足以下所有：
         *      A-天数：相同
         *      A-包含的课节-包含此节课：是
         * 满足AB结果直接刷新布局，不再进入else循环进行'参数匹配'
         */
        if (cell != null) {
            // A
            if (dayOfWeek == cell!!.dayOfWeek) {
                // B.A-包含的课节-包含此节课
                if (cell!!.lessonTime.contains(time)) {
                    // B.B-每一节真实的课程
                    for (lesson in lessonList) {
                        // 同一天、从这一节开始的课程
                        if (lesson.dayOfWeek == dayOfWeek && lesson.start == time) {
                            // Same Sunday-first adjustment as in bind: Sunday lessons are checked
                            // against currentWeek - 1, restored after the merge.
                            if (lesson.dayOfWeek == 7 && lessonStyle.sundayFirst && lessonStyle.showWeekend)
                                currentWeek--

                            // 将课节加入上次记录的课节表
                            for (u in lesson.start..lesson.end) {
                                // Extends the span the last button covers. Example: the button
                                // covers [3,4] and a lesson running 4–6 starts at 4, so the span
                                // becomes [3,4,5,6]. Calls for sections 5 and 6 then merge too
                                // instead of adding empty cells.
                                if (!cell!!.lessonTime.contains(u))
                                {
                                    cell!!.lessonTime.add(u)
                                }
                            }
                            if (lesson.weeks.contains(currentWeek))
                            {
                                // Merged entries carry a "start-end" prefix, so lessons sharing
                                // one button can be told apart.
                                cell!!.buttonText =
                                    "${cell!!.buttonText}\n\n${lesson.start}-${lesson.end}" +
                                            "\n${lesson.lessonName}" +
                                            "${if (lesson.location.isNotEmpty()) "\n@" + lesson.location else ""}" +
                                            (if (lessonStyle.showTeacher && lesson.teacher.isNotEmpty()) "\n" + lesson.teacher else "") + "\n\n"

                                // Builds a whole new background from this lesson alone, so the
                                // last in-week lesson merged decides the button colour.
                                val gradientDrawable = GradientDrawable().apply {
                                    cornerRadius = lessonStyle.round.toFloat()
                                    alpha = lessonStyle.alpha
                                    setColor(Color.GRAY)
                                    if (lesson.color == "0")
                                        setColor(ColorHelper.colorFor(lesson.lessonName))
                                    else
                                        try {
                                            setColor(Color.parseColor(lesson.color))
                                        } catch (e : Exception) {
                                            setColor(Color.BLACK)
                                        }
                                }
                                cell!!.lessonButton.background = gradientDrawable
                            }
                            else if (lessonStyle.showNotInThisWeek)
                            {
                                // An out-of-week lesson adds only its span, a "[非本周]" marker and
                                // its name, and does not change the colour.
                                cell!!.buttonText =
                                    "${cell!!.buttonText}\n\n${lesson.start}-${lesson.end}\n"
                                cell!!.buttonText += "[非本周]\n${lesson.lessonName}\n\n"
                            }

                            // 记录此课程
                            cell!!.lessonBeanList.add(lesson)
                            if (lesson.dayOfWeek == 7 && lessonStyle.sundayFirst &&
                                lessonStyle.showWeekend)
                                currentWeek++
                        }
                    }
                    // Runs even when no lesson starts at this section. Returning without adding a
                    // view is what lets the earlier button occupy this row.
                    cell!!.lessonButton.text = cell!!.buttonText
                    // Example: 3 covered sections with height 50 and heightDistant 5 give 50*3 +
                    // 5*2 = 160.
                    cell!!.lessonButton.setHeight(
                        lessonStyle.height * cell!!.lessonTime.size +
                                lessonStyle.heightDistant * (cell!!.lessonTime.size - 1)
                    )
                    return
                }
            }
        }

        /**
         * 如果满足此节课是本周的课，则渲染课程按钮
         * 如果此节课不是本周的课，则在lessonStyle中寻找showNotInThisWeek参数
         * 确定是否展示此"多余"课程，如果否，则渲染空白按钮
         */
        // 此单元格覆盖的课节
        val duplicate = ArrayList<Int>()
        // 所有相同星期、相同课节的实际课程都加入此列表
        val duplicateLessons = ArrayList<LessonBean>()
        // Counts only lessons that start here and fall in the shown week. This choice decides
        // between an in-week button, an out-of-week button and an empty cell.
        var lessonCount = 0

        for (lesson in lessonList) {
            // 同一天、从这一节开始的课程
            if (lesson.dayOfWeek == dayOfWeek && lesson.start == time) {
                if (lesson.dayOfWeek == 7 && lessonStyle.sundayFirst && lessonStyle.showWeekend)
                    currentWeek--
                duplicateLessons.add(lesson)
                // 将课节加入duplicate表格
                for (u in lesson.start..lesson.end) {
                    // Example: lessons 1–2 and 1–3 both starting at section 1 give [1,2,3], so a
                    // single button spans three rows.
                    if (!duplicate.contains(u))
                        duplicate.add(u)
                }
                if (lesson.weeks.contains(currentWeek))
                    lessonCount++
                if (lesson.dayOfWeek == 7 && lessonStyle.sundayFirst && lessonStyle.showWeekend)
                    currentWeek++
            }
        }

        // No lesson starts here and no earlier button covers this section, so an empty cell holds
        // the row.
        if (duplicateLessons.size == 0) {  // 课程表没有这节课
            layoutMap[dayOfWeek]?.addView(createEmptyButton(dayOfWeek, time))
        }
        else {     // 课程表有这节课或者多个课程重叠在同一节
            // At least one stacked lesson is in the shown week.
            if (lessonCount != 0) {
                layoutMap[dayOfWeek]?.addView(
                    createLessonButton(duplicateLessons, duplicate, dayOfWeek, true))
            }
            else
            {
                // Every stacked lesson is outside the shown week. They are shown only if
                // showNotInThisWeek is on; otherwise the row gets an empty cell.
                if (lessonStyle.showNotInThisWeek)
                {
                    layoutMap[dayOfWeek]?.addView(
                        createLessonButton(duplicateLessons, duplicate, dayOfWeek, false))
                }
                else
                    layoutMap[dayOfWeek]?.addView(createEmptyButton(dayOfWeek, time))
            }
        }

    }

    /**
     * 创建一个课程按钮
     * @param lessons 一天中的某节课程（可能有多个课重叠在一起）
     * @param sections 课程的具体时间段
     * @param dayOfWeek 第几天
     * @return 课程按钮
     */
    private fun createLessonButton(
        lessons: ArrayList<LessonBean>,
        sections: ArrayList<Int>,
        dayOfWeek: Int,
        inCurrentWeek: Boolean
    ) = Button(context).apply {
        // Each entry appended below ends with "\n\n". The trailing pair is cut off before the text
        // is set.
        var showText = ""
        // Gray stays only if no lesson in the stack is in the shown week.
        val gradientDrawable = GradientDrawable().apply {
            cornerRadius = lessonStyle.round.toFloat()
            alpha = lessonStyle.alpha
            setColor(Color.GRAY)
        }

        // Height spans every covered section plus the gaps between them. Example: 2 sections with
        // height 50 and heightDistant 5 give 105.
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (lessonStyle.height * sections.size) +
                    (lessonStyle.heightDistant * (sections.size - 1))
        ).apply {
            topMargin = lessonStyle.heightDistant
            // Side margins are applied only to lesson buttons; empty cells fill the full column
            // width.
            leftMargin = lessonStyle.widthDistant
            rightMargin = lessonStyle.widthDistant
        }

        // Sunday-first adjustment for the whole stack, since all its lessons share this dayOfWeek.
        // It is restored after the loop.
        if (dayOfWeek == 7 && lessonStyle.sundayFirst && lessonStyle.showWeekend)
            currentWeek--
        // 此方格的课程堆栈
        for (lesson in lessons) {
            if (lesson.weeks.contains(currentWeek))
            {
                showText += "${lesson.lessonName}" +
                        (if (lesson.location.isNotEmpty()) "\n@" + lesson.location else "") +
                        (if (lessonStyle.showTeacher && lesson.teacher.isNotEmpty()) "\n" + lesson.teacher else "") +
                        "\n\n"
                // setColor runs once per in-week lesson, so the last one in the list sets the
                // colour. "0" means a colour derived from the lesson name, and an unparsable
                // colour gives black.
                if (lesson.color == "0")
                    gradientDrawable.setColor(ColorHelper.colorFor(lesson.lessonName))
                else
                    try {
                        gradientDrawable.setColor(Color.parseColor(lesson.color))
                    } catch (e : Exception) {
                        gradientDrawable.setColor(Color.BLACK)
                    }
            }
            else
            {
                if (lessonStyle.showNotInThisWeek)
                    showText += "[非本周]\n${lesson.lessonName}\n\n"
            }
        }
        if (dayOfWeek == 7 && lessonStyle.sundayFirst && lessonStyle.showWeekend)
            currentWeek++

        showText = showText.substring(0, showText.length - 2)
        // The text no longer has the trailing blank line from the last entry.
        text = showText
        if (lessonStyle.textLeft)
            gravity = Gravity.START
        else
            gravity = Gravity.CENTER

        try {
            setTextColor(Color.parseColor(lessonStyle.textColor))
        } catch (e : Exception) {
            setTextColor(Color.WHITE)
        }

        textSize = lessonStyle.textSize.toFloat()
        setPadding(
            lessonStyle.padding,
            lessonStyle.padding,
            lessonStyle.padding,
            lessonStyle.padding
        )

        background = gradientDrawable

        layoutParams = lp
        // Turns off the Button's default upper-casing, so lesson names keep their case.
        isAllCaps = false
        if (!readOnly) {
            // 单击课程按钮，显示课程管理对话框
            setOnClickListener {
                // With detailShowNotInThisWeek on, the dialog lists every lesson from the
                // unfiltered list that starts on this day at this button's first section.
                var allCurrentWeekShow = ArrayList<LessonBean>()
                if (lessonStyle.detailShowNotInThisWeek)
                {
                    for (i in allLessonList) {
                        // sections[0] is the first section added when the button was built. Later
                        // merges only append, so it stays the starting section.
                        if (i.dayOfWeek == dayOfWeek && i.start == sections[0]) {
                            allCurrentWeekShow.add(i)
                        }
                    }
                }
                // The dialog receives the week of this column (one less for Sunday in Sunday-first
                // mode) and a callback that refreshes the pager adapter.
                LessonDetailDialog.newInstance(
                    if (lessonStyle.detailShowNotInThisWeek) allCurrentWeekShow else lessons,
                    weekOf(dayOfWeek),
                    object : ReloadCallback {
                        override fun onReload() {
                            adapter?.notifyDataSetChanged()
                        }
                    }
                ).show(fragmentManager!!, "")
            }
            // 长按课程按钮，启动添加课程Activity
            setOnLongClickListener {
                val args = Bundle().apply {
                    putInt("day_of_week", dayOfWeek)
                    // The long press uses the first stacked lesson's start section as the section
                    // for the new lesson.
                    putInt("time", lessons[0].start)
                }
                fragment?.startActivityForResult(
                    Intent(context, AddLessonActivity::class.java).putExtra("time", args),
                    6    // 请求码
                )
                true
            }
        }
        // Reads back the text just set. It becomes the base that merges in renderCell append to.
        showText = text.toString()
        // 创建课程按钮后将新项赋为新重复值
        cell = LastLessonLayoutData(this, showText, dayOfWeek, sections, lessons)
    }

    /**
     * 渲染日期头，例如：9/10，9/11，9/12，9/13，9/14
     */
    private fun renderDateHeaders() {
        // Only month and day are used. The parse-and-format round trip below always yields a
        // "MM/dd" string.
        val dateFormat = SimpleDateFormat("MM/dd")
        val date = Date()
        val calendar = Calendar.getInstance()
        // 显示周与今天所在周相差的周数
        var week = currentWeek - firstWeek

        // 时间列顶部的月份
        val monthButton = Button(context).apply {
            textSize = lessonStyle.timeTextSize.toFloat()
            try {
                setTextColor(Color.parseColor(lessonStyle.dateAndTimeTextColor))
            } catch (e : Exception) {
                setTextColor(Color.WHITE)
            }
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(0, 0, 0, 0)
        }

        // dayCount is 5 or 7 from setupDateLayouts, so hidden weekends get no header buttons.
        for (i in 1..dayCount) {
            val dateAndDay = Button(context)

            calendar.time = date
            // Offset from today in days. Example: today is Wednesday (3) and the shown week equals
            // firstWeek (week 0), so column 1 is today - 2, the Monday. Showing the next week
            // (week 1) gives today + 5.
            calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + (i - CourseWeek.dayOfWeek + week * 7))

            val endDate = dateFormat.parse(dateFormat.format(calendar.time))

            dateAndDay.apply {
                text = "周" + CourseWeek.toChineseDigit(i) + "\n" +
                        dateFormat.format(endDate)
                textSize = lessonStyle.timeTextSize.toFloat()
                try {
                    setTextColor(Color.parseColor(lessonStyle.dateAndTimeTextColor))
                } catch (e : Exception) {
                    setTextColor(Color.WHITE)
                }
                setBackgroundColor(Color.TRANSPARENT)
                setPadding(0, 0, 0, 0)
            }
            // When today is Sunday in Sunday-first mode, currentWeek was raised in bind, so week
            // is lowered for this check only. That way today's column still counts as the current
            // week.
            if (CourseWeek.dayOfWeek == 7 && lessonStyle.sundayFirst && lessonStyle.showWeekend)
                week--
            // 这天是今天，背景涂一下颜色
            if (week == 0 && i == CourseWeek.dayOfWeek) {
                // Highlights today's header. A dateColor that cannot be parsed falls back to red.
                val gradientDrawable = GradientDrawable().apply {
                    cornerRadius = lessonStyle.round.toFloat()
                    try {
                        setColor(Color.parseColor(lessonStyle.dateColor))
                    } catch (e : Exception) {
                        setColor(Color.RED)
                    }
                }
                dateAndDay.background = gradientDrawable
                dateAndDay.setTextColor(Color.WHITE)

            }
            if (CourseWeek.dayOfWeek == 7 && lessonStyle.sundayFirst && lessonStyle.showWeekend)
                week++

            if (lessonStyle.sundayFirst && lessonStyle.showWeekend)
            {
                // In Sunday-first mode, Monday–Saturday headers move one column right (i + 1),
                // matching the shifted layoutMap.
                if (i < 7)
                    dateLayoutMap[i + 1]?.addView(dateAndDay)
                else
                {
                    // 周日放在第一列，显示上一周的日期
                    calendar.time = date
                    // The Sunday header is recomputed one week earlier, matching weekOf, which
                    // draws that column's lessons from the previous week.
                    calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + (i - CourseWeek.dayOfWeek +
                            (week - 1) * 7))
                    val sundayDate = dateFormat.parse(dateFormat.format(calendar.time))
                    dateAndDay.text = "周" + CourseWeek.toChineseDigit(i) + "\n" +
                        dateFormat.format(sundayDate)
                    dateLayoutMap[1]?.addView(dateAndDay)
                }
            }
            else
                dateLayoutMap[i]?.addView(dateAndDay)

            // 时间列顶部显示月份
            val month = dateFormat.format(endDate).split("/")
            // Example: "09/14" gives "09", then 9, then "9月". The label is overwritten on each
            // pass, so the last column processed decides the month shown.
            monthButton.text = "${month[0].toInt()}月"

            // 长按日期栏：剪切当天的课程，或粘贴已剪切的课程
            dateAndDay.setOnLongClickListener {
                // Paste: each clipped lesson loses the week it was cut from. It is then copied to
                // this column's day, for this column's week only.
                if (cutMode)
                {
                    clipboardLessons.forEach {
                        // The lesson is removed from the shared list first. It is re-added below
                        // as a new bean only if weeks remain.
                        InitData.lessonList?.remove(it)

                        // This changes the weeks list of the bean itself, so the re-added bean
                        // below reuses the shortened list.
                        it.weeks.remove(clipboardWeek)
                        // Example: weeks [1, 2, 3] give "[1, 2, 3]". Cutting the brackets and
                        // spaces below leaves "1,2,3" for the repository.
                        var weekString = it.weeks.toString()
                        println(it.dayOfWeek)
                        // 同步数据库中原课程的周次
                        TimetableRepository(context).setSlotWeeks(
                            it.lessonName,
                            it.dayOfWeek,
                            it.start,
                            it.end,
                            weekString.substring(1, weekString.length - 1).replace(" ", "")
                        )
                        // 原课程以剩余周次重新加入（没有剩余周次时不再加入）
                        if (it.weeks.isNotEmpty()) InitData.lessonList?.add(LessonBean(
                            lessonId = Math.random().toString(),
                            lessonName = it.lessonName,
                            dayOfWeek = it.dayOfWeek,
                            start = it.start,
                            end = it.end,
                            location = it.location,
                            teacher = it.teacher,
                            color = it.color,
                            weeks = it.weeks))
                        // 粘贴到当天
                        val selectedWeeks = ArrayList<Int>()
                        // The pasted copy belongs only to the shown week and to the day of the
                        // long-pressed column. It gets an id of its own, so its row does not
                        // replace the original one.
                        selectedWeeks.add(weekOf(i))
                        val pastedId = Math.random().toString()
                        // The pasted bean's dayOfWeek is i, the long-pressed column's day, with
                        // one week: the week of that column.
                        InitData.lessonList?.add(LessonBean(
                            lessonId = pastedId,
                            lessonName = it.lessonName,
                            dayOfWeek = i,
                            start = it.start,
                            end = it.end,
                            location = it.location,
                            teacher = it.teacher,
                            color = it.color,
                            weeks = selectedWeeks))

                        // 插入数据到数据库
                        TimetableRepository(context).insertLessons(
                            Lesson(
                                pastedId,
                                i,
                                it.start,
                                "",
                                it.end,
                                "",
                                it.lessonName,
                                it.teacher,
                                it.location,
                                weekOf(i).toString(),
                                it.color
                            )
                        )
                    }
                    // The pager is refreshed so every page redraws from InitData.lessonList; the
                    // home-screen widget is updated too.
                    adapter?.notifyDataSetChanged()
                    WidgetUpdater.update(context.applicationContext)
                    Toasty.success(context, "粘贴成功").show()

                    // Leaving cut mode means the next header long press cuts again rather than
                    // pasting a second time.
                    cutMode = false
                }
                else
                {
                    // This local list shadows the companion field until it is stored at the
                    // assignment below.
                    val clipboardLessons = ArrayList<LessonBean>()
                    lessonList.forEach {
                        // Only lessons on this column's day that run in its week are cut, taken
                        // from lessonList. That list was already filtered to the shown week when
                        // showNotInThisWeek is off.
                        if (it.dayOfWeek == i && it.weeks.contains(weekOf(i))) {
                            clipboardLessons.add(it)
                        }
                    }
                    Companion.clipboardLessons = clipboardLessons
                    // The week is recorded so the paste can remove exactly this week from each cut
                    // lesson.
                    clipboardWeek = weekOf(i)
                    Toasty
                        .info(context, "选中日的课程已经剪切，请到想要移动到的日期长按日期栏粘贴",
                            Toast.LENGTH_LONG)
                        .show()
                    cutMode = true
                }
                // Returning true consumes the long press.
                true
            }
        }
        // Added after the loop so the month button is the only view in the time column's header
        // and carries the last month computed.
        dateLayoutMap[0]?.addView(monthButton)
    }
}
