/*
 * Renders a timetable widget off-screen into bitmaps. loadPreferences reads the widget settings
 * from shared preferences into widgetStyle, width and backgroundColor, then imports the stored
 * lessons into lessonList. drawLessonGrid inflates a grid layout, binds it for the current week,
 * forces an exact size and draws it into lessonBitmap. drawDayList builds a card list of one day's
 * lessons into dayBitmap in the same way. All state lives in the companion, so loadPreferences
 * must run before either draw call; both dereference widgetStyle with !!, and drawLessonGrid does
 * the same with lessonList.
 */
package com.peldevia.lnuplus.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import com.peldevia.lnuplus.R

import app.crypto.ColorHelper
import app.crypto.CourseWeek
import app.crypto.LessonChooser

import com.google.android.material.card.MaterialCardView
import com.peldevia.lnuplus.model.room.TimetableRepository
import com.peldevia.lnuplus.view.LessonLayout

class WidgetData {
    companion object{
        /**
         * Set only by drawLessonGrid; it is null until that method has run once.
         */
        var lessonBitmap : Bitmap? = null
        /**
         * Set only by drawDayList; it is null until that method has run once.
         */
        var dayBitmap : Bitmap? = null
        /**
         * drawLessonGrid throws on null here, while drawDayList treats null as a day with no
         * lessons and shows the no-data image.
         */
        var lessonList : ArrayList<LessonBean>? = null
        /**
         * Eight-digit ARGB string with zero alpha, so the default is fully transparent.
         * Color.parseColor throws if the stored string is not a colour it accepts.
         */
        var backgroundColor = "#00000000"
        /**
         * Pixel width of the grid bitmap only, taken from widget_width; drawDayList always uses
         * 1000.
         */
        var width = 1000
        /**
         * Built by loadPreferences; every draw method needs it non-null.
         */
        var widgetStyle : LessonStyle? = null

        /**
         * The view is inflated without a parent and is never attached to a window, so measure,
         * layout and draw are all called by hand here.
         */
        fun drawLessonGrid(context: Context){
            val root = LayoutInflater.from(context).inflate(R.layout.item_widget_lesson,null)
            root.setBackgroundColor(Color.parseColor(backgroundColor))
            // Extra height of 50dp below the rows; at a density of 3.0 it comes to 150 px.
            val dpToPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                50F, context.resources.displayMetrics
            ).toInt()
            val lessonGrid: LessonLayout = root.findViewById(R.id.lesson_grid)
            // Both week arguments get the same getRemainingWeeks result for the configured start
            // month and day; the remaining four arguments are null or false.
            lessonGrid.bind(
                lessonList!!,
                widgetStyle!!,
                CourseWeek.getRemainingWeeks(widgetStyle!!.startMonth,widgetStyle!!.startDay),
                CourseWeek.getRemainingWeeks(widgetStyle!!.startMonth,widgetStyle!!.startDay),
                null,false,null,null
            )
            // One row is height plus heightDistant, times count rows; with the defaults 150, 10
            // and 5 that is 800 px before the 50dp extra. It is taken after bind, which raises
            // count to the last section of a lesson.
            val heightTotal = (widgetStyle!!.height+widgetStyle!!.heightDistant) * widgetStyle!!.count + dpToPx
            // EXACTLY specs force the detached view to exactly width by heightTotal. Without
            // measure and layout it would keep a zero size and draw nothing.
            root.measure(
                View.MeasureSpec.makeMeasureSpec(width,View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(heightTotal,View.MeasureSpec.EXACTLY))
            root.layout(0,0,root.measuredWidth,root.measuredHeight)
            // ARGB_8888 uses 4 bytes per pixel: with defaults at density 3.0, 1000 × 950 px takes
            // about 3.8 MB.
            val bitmap = Bitmap.createBitmap(width,heightTotal,Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            lessonBitmap = bitmap
        }

        /**
         * Lays out one day's lessons as cards, sorted by start section. Each card is 75dp tall and
         * the bitmap is 1000 px wide.
         */
        fun drawDayList(context: Context){
            val root = LayoutInflater.from(context).inflate(R.layout.widget_day,null)
            val dpToPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                75F, context.resources.displayMetrics
            ).toInt()
            val item: LinearLayout = root.findViewById(R.id.item_day)
            // todayInt and weekInt begin as the current day and week, and the next-day switch
            // below may advance them.
            var todayInt = CourseWeek.dayOfWeek //今天星期几
            var weekInt = CourseWeek.getRemainingWeeks(widgetStyle!!.startMonth,widgetStyle!!.startDay)
            if(widgetStyle!!.nextDay){
                // The check uses <=, so with the default nextDayTime of 21 the switch already
                // applies at hour 21. For example, Saturday (6) at 22:00 becomes day 7 in the same
                // week.
                if(widgetStyle!!.nextDayTime <= CourseWeek.hourOfDay){
                    // After the switch hour, show the next day (Sunday rolls over to Monday of next week)
                    if(CourseWeek.dayOfWeek == 7){
                        weekInt = CourseWeek.getRemainingWeeks(widgetStyle!!.startMonth,widgetStyle!!.startDay) + 1
                        todayInt = 1
                    }else{
                        todayInt = CourseWeek.dayOfWeek + 1
                    }
                }
            }
            // Cards are collected first so that the count can decide both the no-data case and the
            // bitmap height.
            val matchedList = ArrayList<View>()

            // Colors must be loaded before colorFor is called for each lesson.
            ColorHelper.loadColors(context)

            // A null lessonList makes this null, so the loop is skipped and the no-data image is
            // shown.
            val sortedLessonList = lessonList?.sortedBy { it.start }
            sortedLessonList?.forEach {
                if(it.dayOfWeek == todayInt) {//判断是否是今天的课程
                    // A lesson on the target day gets a coloured card only if its weeks include
                    // weekInt; otherwise it is handled by the branch below.
                    if(it.weeks.contains(weekInt)){//判断是否是这周的课程
                        val lessonRoot = LayoutInflater.from(context)
                            .inflate(R.layout.item_lesson, item, false)
                        // "0" means no colour was picked; any other value is the lesson's own colour.
                        lessonRoot.findViewById<CardView>(R.id.item_layout).setCardBackgroundColor(if (it.color == "0") ColorHelper.colorFor(it.lessonName) else Color.parseColor(it.color))
                        val lessonName = lessonRoot.findViewById<TextView>(R.id.lesson_name)
                        lessonName.text = it.lessonName
                        bindLessonItem(lessonRoot,it)
                        matchedList.add(lessonRoot)
                    }else{  //不是这周还是要显示
                        // If this is off, lessons from other weeks are left out entirely; if it is
                        // on, they get a grey card with a "（非本周）" suffix.
                        if(widgetStyle!!.showNotInThisWeek) {
                            val lessonRoot = LayoutInflater.from(context)
                                .inflate(R.layout.item_lesson, item, false)
                            lessonRoot.findViewById<MaterialCardView>(R.id.item_layout)
                                .setCardBackgroundColor(Color.GRAY)
                            val lessonName = lessonRoot.findViewById<TextView>(R.id.lesson_name)
                            lessonName.text = it.lessonName + "（非本周）"
                            bindLessonItem(lessonRoot, it)
                            matchedList.add(lessonRoot)
                        }
                    }
                }
            }
            matchedList.forEach {
                item.addView(it)
            }
            // An empty day gets an ImageView with ic_nodata instead of cards.
            if(matchedList.size == 0){
                val imageView = ImageView(context)
                imageView.setImageDrawable(context.resources.getDrawable(R.drawable.ic_nodata))
                item.addView(imageView)
            }
            // For example, 3 lessons at 150 px each (75dp at density 2.0) give 450 px. An empty
            // day falls back to 1000 px, because Bitmap.createBitmap rejects a zero height and the
            // no-data image needs room.
            val totalHeight = if((matchedList.size * dpToPx) == 0) 1000 else (matchedList.size * dpToPx)
            root.measure(
                View.MeasureSpec.makeMeasureSpec(1000,View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(totalHeight,View.MeasureSpec.EXACTLY))
            root.layout(0,0,root.measuredWidth,root.measuredHeight)
            val bitmap = Bitmap.createBitmap(1000,totalHeight,Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            dayBitmap = bitmap
        }

        /**
         * context must be non-null because !! throws otherwise. Each setting falls back to the
         * default written inline when its key is unset.
         */
        fun loadPreferences(context: Context?){
            val sharedPreferences =
                context!!.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
            val everyCount = sharedPreferences.getInt("every_day_count", 5)
            backgroundColor =
                sharedPreferences.getString("widget_background", "#00000000")!!
            val verticalSpace = sharedPreferences.getInt("widget_height_distance", 10)
            width = sharedPreferences.getInt("widget_width", 1000)
            val weeksCount = sharedPreferences.getInt("weeks_count", 30)
            val height = sharedPreferences.getInt("widget_height", 150)
            val textSize = sharedPreferences.getInt("widget_text_size", 10)
            val textColor =
                sharedPreferences.getString("widget_text_color", "#FFFFFF")!!
            val isShowWeek = sharedPreferences.getBoolean("widget_show_weekend", true)
            val horizontalSpace = sharedPreferences.getInt("widget_width_distance", 5)
            val radius = sharedPreferences.getInt("widget_radius", 30)
            val isShowTeacher = sharedPreferences.getBoolean("widget_show_teacher", true)
            val padding = sharedPreferences.getInt("widget_padding", 5)
            val alpha = sharedPreferences.getInt("widget_alpha", 200)
            val isShowTime = sharedPreferences.getBoolean("widget_show_time", true)
            val isShowTimeCount = sharedPreferences.getBoolean("widget_show_time_count", true)
            val timeSize = sharedPreferences.getInt("widget_time_text_size", 10)
            // Each period is separated by "|", and a period's start and end times are separated by
            // a newline. The default yields five entries, the first being "8:00\n9:50".
            val times = sharedPreferences.getString(
                "lesson_time",
                "8:00\n9:50|10:10\n12:00|13:30\n15:20|15:40\n17:30|18:00\n19:50"
            )!!
            val timeList = times.split("|") as ArrayList<String>
            val dateTextColor = sharedPreferences.getString("widget_date_color", "#D81B60")!!
            val dateAndTimeTextColor =
                sharedPreferences.getString("widget_date_and_time_text_color", "#FFFFFF")!!
            val isShowNotInThisWeek =
                sharedPreferences.getBoolean("widget_show_not_in_this_week", true)
            // When CourseWeek.month is 8 or less the default start month is 2, otherwise it is 8;
            // the default start day is 2 either way.
            val startMonth =
                sharedPreferences.getInt("start_month", if (CourseWeek.month <= 8) 2 else 8)
            val startDay = sharedPreferences.getInt("start_day", 2)
            val detailShowNotInThisWeek =
                sharedPreferences.getBoolean("detail_show_not_in_this_week", true)
            val sundayFirst = sharedPreferences.getBoolean("widget_sunday_first", false)
            val calendarMode = sharedPreferences.getBoolean("calender_mode", false)
            val textLeft = sharedPreferences.getBoolean("text_left", true)
            val nextDay = sharedPreferences.getBoolean("widget_next_day", false)
            val nextDayTime = sharedPreferences.getInt("widget_next_day_time", 21)
            // The arguments are positional, so their order must match LessonStyle's constructor
            // parameters exactly.
            widgetStyle = LessonStyle(
                weeksCount,
                height,
                textSize,
                textColor,
                isShowWeek,
                horizontalSpace,
                verticalSpace,
                everyCount,
                radius,
                isShowTeacher,
                padding,
                alpha,
                isShowTime,
                isShowTimeCount,
                timeSize,
                timeList,
                dateTextColor,
                dateAndTimeTextColor,
                isShowNotInThisWeek,
                startMonth,
                startDay,
                detailShowNotInThisWeek,
                sundayFirst,
                calendarMode,
                textLeft,
                nextDay,
                nextDayTime
            )
            // importLessons fills InitData.lessonList from the stored lessons, so it must run before
            // that list is read.
            val tableRepository = TimetableRepository(context)
            LessonChooser.importLessons(tableRepository.getUniqueLessons(), null, null, null)
            // lessonList takes whatever InitData.lessonList holds after the import above.
            lessonList = InitData.lessonList
        }

        /**
         * Fills one inflated lesson card from the bean. For example, start 3 and end 4 give
         * "第3节\n第4节" in the time view, and textView_jie shows "3". The info view combines location
         * and teacher with their labels.
         */
        fun bindLessonItem(view: View, bean: LessonBean){
            val time: TextView = view.findViewById(androidx.core.ktx.R.id.time)
            time.text = "第" + bean.start + "节\n第" + bean.end + "节"
            val info: TextView = view.findViewById(androidx.core.ktx.R.id.info)
            info.text = "地点：" + bean.location + " " +
                    "老师：" + bean.teacher
            val section: TextView = view.findViewById(R.id.textView_jie)
            section.text = bean.start.toString()
        }
    }
}
