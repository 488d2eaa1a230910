/*
 * Builds the timetable display settings screen from a preference XML and keeps
 * `InitData.lessonStyle` in step with what the user picks. On creation it looks up each known
 * preference by key, makes this fragment its change or click listener, and fills in summaries from
 * the stored values. Seek bar and check box changes go through `onPreferenceChange`, which
 * rewrites the summary, copies the value into `lessonStyle` and calls the refresh callback. Clicks
 * open a color picker, a date picker, an hour-entry dialog or another activity. The results of the
 * three pickers and the hour entry are written to the same shared preferences file. `setListener`
 * must run before the user acts, because most of these paths call `callback.onRefresh()`.
 */
package app.lesson.dialog

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.DatePicker
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import app.view.ids.ViewIds
import app.callback.RefreshCallback
import app.crypto.CourseWeek
import com.google.android.material.textfield.TextInputLayout
import com.shixia.colorpickerview.ColorPickerView
import com.shixia.colorpickerview.OnColorChangeListener
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.ui.activity.ColorBoxActivity
import com.peldevia.lnuplus.ui.activity.LessonTimeActivity
import es.dmoral.toasty.Toasty
import kotlin.jvm.internal.Ref

/**
 * Implements both listener interfaces so that every preference registered below is handled by one
 * of two `when` blocks, keyed by the preference key.
 */
class TimetableSettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Set only through `setListener`; because it is `lateinit`, any handler that reaches
     * `onRefresh()` before that call throws `UninitializedPropertyAccessException`.
     */
    private lateinit var callback: RefreshCallback
    private lateinit var sp: SharedPreferences
    /**
     * One editor created in `onCreatePreferences` and reused by the hour-entry dialog, so that
     * dialog depends on `onCreatePreferences` having run first.
     */
    private lateinit var edit: SharedPreferences.Editor

    override fun onCreatePreferences(savedInstanceState: Bundle?,
                                     rootKey: String?) {

        // The XML must be inflated before the `findPreference` lookups below; otherwise each
        // lookup returns null and the null checks skip the setup.
        setPreferencesFromResource(R.xml.view_settings, rootKey)
        // The `!!` throws if the fragment has no context yet; the click handlers open the same
        // file name, so values written here and there share one store.
        sp = context?.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)!!
        edit = sp.edit()
        // Each block tolerates a key missing from the XML, and sets the summary from the stored
        // value because `onPreferenceChange` only updates it on later changes.
        val weekCount: SeekBarPreference? =
            findPreference<SeekBarPreference>("weeks_count")
        if (weekCount != null) {
            weekCount.onPreferenceChangeListener = this
            weekCount.summary = "${weekCount.value}周"
        }
        val everyDayCount: SeekBarPreference? =
            findPreference<SeekBarPreference>("every_day_count")
        if (everyDayCount != null) {
            everyDayCount.onPreferenceChangeListener = this
            everyDayCount.summary = "${everyDayCount.value}节"
        }
        val textSize: SeekBarPreference? =
            findPreference<SeekBarPreference>("text_size")
        if (textSize != null) {
            textSize.onPreferenceChangeListener = this
            textSize.summary = "${textSize.value}sp"
        }

        val height: SeekBarPreference? =
            findPreference<SeekBarPreference>("height")
        if (height != null) {
            height.onPreferenceChangeListener = this
            height.summary = "${height.value}dp"
        }
        val alpha: SeekBarPreference? =
            findPreference<SeekBarPreference>("alpha")
        if (alpha != null) {
            alpha.onPreferenceChangeListener = this
            // Shows the 0–255 value as a percentage, e.g. 128 gives 128/255·100 ≈ 50.196, printed
            // with all float digits and a "%" sign.
            alpha.summary = "${(alpha.value.toFloat().div(255))*100}%"
        }
        val radius: SeekBarPreference? =
            findPreference<SeekBarPreference>("radius")
        if (radius != null) {
            radius.onPreferenceChangeListener = this
            // Radius is shown as a bare number with no unit, unlike the other sizes.
            radius.summary = "${radius.value}"
        }
        val widthDistance: SeekBarPreference? =
            findPreference<SeekBarPreference>("width_distance")
        if (widthDistance != null) {
            widthDistance.onPreferenceChangeListener = this
            widthDistance.summary = "${widthDistance.value}dp"
        }
        val heightDistance: SeekBarPreference? =
            findPreference<SeekBarPreference>("height_distance")
        if (heightDistance != null) {
            heightDistance.onPreferenceChangeListener = this
            heightDistance.summary = "${heightDistance.value}dp"
        }
        val padding: SeekBarPreference? =
            findPreference<SeekBarPreference>("padding")
        if (padding != null) {
            padding.onPreferenceChangeListener = this
            padding.summary = "${padding.value}dp"
        }
        val timeTextSize: SeekBarPreference? =
            findPreference<SeekBarPreference>("time_text_size")
        if (timeTextSize != null) {
            timeTextSize.onPreferenceChangeListener = this
            timeTextSize.summary = "${timeTextSize.value}sp"
        }
        // Check boxes only get the change listener; their checked state shows itself, so they need
        // no summary.
        val showWeekend = findPreference<CheckBoxPreference>("show_weekend")
        if (showWeekend != null) {
            showWeekend.onPreferenceChangeListener = this
        }
        val showNotInThisWeek
                = findPreference<CheckBoxPreference>("show_not_in_this_week")
        if (showNotInThisWeek != null) {
            showNotInThisWeek.onPreferenceChangeListener = this
        }
        // 在课程详情是否显示非本周课程
        val detailShowNotInThisWeek
                = findPreference<CheckBoxPreference>("detail_show_not_in_this_week")
        if (detailShowNotInThisWeek != null) {
            detailShowNotInThisWeek.onPreferenceChangeListener = this
        }
        // 是否显示授课老师
        val showTeacher = findPreference<CheckBoxPreference>("show_teacher")
        if (showTeacher != null) {
            showTeacher.onPreferenceChangeListener = this
        }
        val showTime = findPreference<CheckBoxPreference>("show_time")
        if (showTime != null) {
            showTime.onPreferenceChangeListener = this
        }
        val showTimeCount =
            findPreference<CheckBoxPreference>("show_time_count")
        if (showTimeCount != null) {
            showTimeCount.onPreferenceChangeListener = this
        }

        val sundayFirst =
            findPreference<CheckBoxPreference>("sunday_first")
        if (sundayFirst != null) {
            sundayFirst.onPreferenceChangeListener = this
        }

        val textLeft =
            findPreference<CheckBoxPreference>("text_left")
        if (textLeft != null) {
            textLeft.onPreferenceChangeListener = this
        }

        val nextDay =
            findPreference<CheckBoxPreference>("next_day")
        if (nextDay != null) {
            nextDay.onPreferenceChangeListener = this
            // The hour entry is enabled only while `next_day` is checked, so on creation it
            // reflects the stored checked state; `onPreferenceChange` keeps it in step afterwards.
            val nextDayTime :Preference? = nextDay.preferenceManager.
                findPreference<Preference>("next_day_time")
            if (nextDayTime != null) {
                nextDayTime.isEnabled = nextDay.isChecked
            }
        }

        val nextDayTime = findPreference<Preference>("next_day_time")
        if (nextDayTime != null) {
            nextDayTime.onPreferenceClickListener = this
            // The summary comes from `lessonStyle.nextDayTime`, not from the preferences file that
            // the hour dialog also writes.
            nextDayTime.summary = "当前指定时间：${InitData.lessonStyle.nextDayTime}点"
        }


        val date = findPreference<Preference>("begin_date")
        if (date != null) {
            date.onPreferenceClickListener = this
            // Months are 0-based, as the date picker uses them, so the default 2 is shown as 3月
            // and 8 as 9月; a stored `start_month` replaces the default.
            val month = if (CourseWeek.month <= 8) 2 else 8
            val day = 1
            // E.g. `start_month` = 2 and no `start_day` stored gives "3月1日".
            date.summary = "${sp.getInt("start_month",month) +1}月" +
                    "${sp.getInt("start_day",day)}日"
        }

        // The three color entries only open pickers on click and carry no summary.
        val textColor = findPreference<Preference>("text_color")
        if (textColor != null) {
            textColor.onPreferenceClickListener = this
        }
        val dateAndTimeTextColor =
            findPreference<Preference>("date_and_time_text_color")
        if (dateAndTimeTextColor != null) {
            dateAndTimeTextColor.onPreferenceClickListener = this
        }
        val dateColor =
            findPreference<Preference>("date_color")
        if (dateColor != null) {
            dateColor.onPreferenceClickListener = this
        }

        // `lesson_time` and `color_box` launch activities; their only effect here is the refresh
        // in `onActivityResult`.
        val lessonTime = findPreference<Preference>("lesson_time")
        if (lessonTime != null) {
            lessonTime.onPreferenceClickListener = this
        }

        val colorBox = findPreference<Preference>("color_box")
        if (colorBox != null) {
            colorBox.onPreferenceClickListener = this
        }

    }


    /**
     * Always returns true, so the preference framework also persists the new value; a null
     * preference or key matches no branch.
     */
    override fun onPreferenceChange(preference: Preference?,
                                    value: Any?): Boolean {
        // Seek bar keys deliver an `Int` and check box keys a `Boolean`; each branch casts
        // accordingly before storing into `lessonStyle`.
        when(preference?.key) {
            "weeks_count" -> {
                preference?.summary = "${value}周"
                InitData.lessonStyle.weekCount = value as Int
                callback.onRefresh()
            }
            "every_day_count" -> {
                preference?.summary = "${value}节"
                InitData.lessonStyle.count = value as Int
                callback.onRefresh()
            }
            "time_text_size" -> {
                preference?.summary = "${value}sp"
                InitData.lessonStyle.timeTextSize = value as Int
                callback.onRefresh()
            }
            "show_time_count" -> {
                InitData.lessonStyle.showTimeCount = value as Boolean
                callback.onRefresh()
            }
            "text_size" -> {
                preference?.summary = "${value}sp"
                InitData.lessonStyle.textSize = value as Int
                callback.onRefresh()
            }
            "height" -> {
                preference?.summary = "${value}dp"
                InitData.lessonStyle.height = value as Int
                callback.onRefresh()
            }
            "alpha" -> {
                // Same percentage formula as at creation, so the summary looks alike before and
                // after a change.
                preference?.summary = "${(value as Int).toFloat()/255*100}%"
                InitData.lessonStyle.alpha = value as Int
                callback.onRefresh()
            }
            "radius" -> {
                preference?.summary = "${value}"
                // The `radius` key is stored into the field named `round`.
                InitData.lessonStyle.round = value as Int
                callback.onRefresh()
            }
            "width_distance" -> {
                preference?.summary = "${value}dp"
                InitData.lessonStyle.widthDistant = value as Int
                callback.onRefresh()
            }
            "height_distance" -> {
                preference?.summary = "${value}dp"
                InitData.lessonStyle.heightDistant = value as Int
                callback.onRefresh()
            }
            "padding" -> {
                preference?.summary = "${value}dp"
                InitData.lessonStyle.padding = value as Int
                callback.onRefresh()
            }
            "show_weekend" -> {
                InitData.lessonStyle.showWeekend = value as Boolean
                callback.onRefresh()

            }
            "show_not_in_this_week" -> {
                InitData.lessonStyle.showNotInThisWeek = value as Boolean
                callback.onRefresh()

            }
            "detail_show_not_in_this_week" -> {
                InitData.lessonStyle.detailShowNotInThisWeek = value as Boolean
                callback.onRefresh()
            }
            "show_teacher" -> {
                InitData.lessonStyle.showTeacher = value as Boolean
                callback.onRefresh()
            }
            "show_time" -> {
                InitData.lessonStyle.showTime = value as Boolean
                callback.onRefresh()
            }
            "sunday_first" -> {
                InitData.lessonStyle.sundayFirst = value as Boolean
                callback.onRefresh()
            }
            "text_left" -> {
                InitData.lessonStyle.textLeft = value as Boolean
                callback.onRefresh()
            }
            "next_day" -> {
                // Besides storing the flag, this branch enables or disables the hour entry to
                // match, as `onCreatePreferences` does on creation.
                val nextDay = value as Boolean
                InitData.lessonStyle.nextDay = nextDay
                val nextDayTime: Preference? = preferenceScreen.
                    findPreference<Preference>("next_day_time")
                if (nextDayTime != null) {
                    nextDayTime.isEnabled = nextDay
                }
                callback.onRefresh()
            }

        }
        // Returning false here would stop the framework from saving the value, while `lessonStyle`
        // had already been changed.
        return true
    }

    // 把选中的颜色写成 #AARRGGBB 字符串
    class TextColorListener(private val colorRef :Ref.ObjectRef<String>) : OnColorChangeListener {
        /**
         * Called by the picker on each color change, so the ref always holds the last color
         * touched.
         */
        override fun colorChanged(color: Int) {
            // `%08x` pads to eight lowercase hex digits and prints negative ints as unsigned, e.g.
            // 0xFF00FF00 gives "ff00ff00", then "#ff00ff00".
            colorRef.element = String.format("%08x", color)
            colorRef.element = "#" + colorRef.element
        }

    }
    /**
     * Same conversion as `TextColorListener`; only the dialog that attaches it differs.
     */
    class DateTimeColorListener(private val colorRef :Ref.ObjectRef<String>) : OnColorChangeListener {
        override fun colorChanged(color: Int) {
            colorRef.element = String.format("%08x", color)
            colorRef.element = "#" + colorRef.element

        }

    }
    /**
     * Same conversion again, attached by the `date_color` dialog.
     */
    class DateColorListener(private val colorRef :Ref.ObjectRef<String>) : OnColorChangeListener {
        override fun colorChanged(color: Int) {
            colorRef.element = String.format("%08x", color)
            colorRef.element = "#" + colorRef.element

        }

    }
    /**
     * Each color branch inflates a fresh picker view, shows it in a dialog, and saves the chosen
     * string only when the positive button fires.
     */
    override fun onPreferenceClick(preference: Preference?): Boolean {
        when(preference?.key) {
            "text_color" -> {
                val view = LayoutInflater.from(
                    context).inflate(R.layout.fragment_color, null, false)
                // Removes the `alpha_seek` view from the picker layout before it is shown, so this
                // dialog offers no control over that value.
                view.findViewById<LinearLayout>(R.id.content)
                    .removeView(view.findViewById(R.id.alpha_seek))

                // A shared mutable holder: the color listener writes into it and the button lambda
                // reads it; if the picker never fires, the initial string is what gets saved.
                val colorRef = Ref.ObjectRef<String>()
                colorRef.element = "#F44336"

                // On confirm it persists with `apply()`, updates `lessonStyle.textColor` and
                // refreshes; the view passed in is the same object the listener is attached to
                // below.
                CustomViewDialog.newInstance(view, "请选择课程格子文字颜色", false,
                    DialogInterface.OnClickListener {
                            _, _ ->
                        requireContext().getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
                            .edit().putString("text_color", colorRef.element).apply()
                        InitData.lessonStyle.textColor = colorRef.element
                        callback.onRefresh()

                    }, null).show(parentFragmentManager, "pickColor")
                // Attaching after `show()` still works, because color events only come from later
                // user input on this same view.
                view.findViewById<ColorPickerView>(ViewIds.color_pick_view).setOnColorChangeListener(
                    TextColorListener(colorRef)
                )


            }
            "date_color" -> {
                val view = LayoutInflater.from(
                    context).inflate(R.layout.fragment_color, null, false)
                // Same picker setup as `text_color`; only the key, title and `lessonStyle` field
                // differ.
                view.findViewById<LinearLayout>(R.id.content)
                    .removeView(view.findViewById(R.id.alpha_seek))

                val colorRef = Ref.ObjectRef<String>()
                colorRef.element = "#F44336"

                CustomViewDialog.newInstance(view, "请选择日期栏“今日”指示按钮颜色",
                    false,
                    DialogInterface.OnClickListener {
                            _, _ ->
                        requireContext().getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
                            .edit().putString("date_color", colorRef.element).apply()
                        InitData.lessonStyle.dateColor = colorRef.element
                        callback.onRefresh()

                    }, null).show(parentFragmentManager, "pickColor")
                view.findViewById<ColorPickerView>(ViewIds.color_pick_view).setOnColorChangeListener(
                    DateColorListener(colorRef)
                )
            }
            "date_and_time_text_color" -> {
                val view = LayoutInflater.from(
                    context).inflate(R.layout.fragment_color, null, false)
                // Same picker setup again, for the date and time text color.
                view.findViewById<LinearLayout>(R.id.content)
                    .removeView(view.findViewById(R.id.alpha_seek))

                val colorRef = Ref.ObjectRef<String>()
                colorRef.element = "#F44336"

                CustomViewDialog.newInstance(view, "请选择时间和日期文字颜色"
                    , false,
                    DialogInterface.OnClickListener {
                            _, _ ->
                        requireContext().getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
                            .edit().putString("date_and_time_text_color", colorRef.element).apply()
                        InitData.lessonStyle.dateAndTimeTextColor = colorRef.element
                        callback.onRefresh()
                    }, null).show(parentFragmentManager, "pickColor")
                view.findViewById<ColorPickerView>(ViewIds.color_pick_view).setOnColorChangeListener(
                    DateTimeColorListener(colorRef)
                )


            }
            "color_box" -> {
                // Both activities are launched with request code 13, so `onActivityResult` cannot
                // tell them apart and refreshes for either.
                val intent = Intent(requireContext(), ColorBoxActivity::class.java)
                startActivityForResult(intent,13)
            }
            "lesson_time" -> {
                val intent = Intent(requireContext(), LessonTimeActivity::class.java)
                startActivityForResult(intent,13)
            }
            "begin_date" -> {
                // Uses its own editor rather than the field `edit`; both write to the same file.
                val mSharedPreferences = requireContext().getSharedPreferences(
                    "com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
                val mEditor = mSharedPreferences.edit()
                // The picker opens on the stored month and day, or on the month-2/8 and day-1
                // defaults.
                var month = if (CourseWeek.month <= 8) 2 else 8
                val day = 1
                month = mSharedPreferences.getInt("start_month", month)
                val dayStart = mSharedPreferences.getInt("start_day", day)
                    DatePickerDialog(requireContext(), object : DatePickerDialog.OnDateSetListener {
                        override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                            // The chosen year is ignored; only the 0-based month and the day are
                            // stored, both in the file and in `lessonStyle`.
                            mEditor.putInt("start_month",monthOfYear)
                            mEditor.putInt("start_day",dayOfMonth)
                            mEditor.apply()
                            InitData.lessonStyle.startMonth = monthOfYear
                            InitData.lessonStyle.startDay = dayOfMonth
                            // Adds 1 for display, e.g. `monthOfYear` 8 shows as 9月.
                            preference?.summary = "${monthOfYear+1}月${dayOfMonth}日"
                            Toasty.success(requireContext(),"设置成功~").show()

                            callback.onRefresh()
                        }
                    }, CourseWeek.year, month, dayStart).show()

            }

            "next_day_time" -> {
                // Reuses this layout for hour entry and overwrites its hint with the accepted
                // range.
                val view = LayoutInflater.from(context).inflate(
                    R.layout.fragment_place_name,
                    null,
                    false
                )
                view.findViewById<TextInputLayout>(R.id.til_count_down_time)
                    .hint = "输入范围0~23"

                CustomViewDialog.newInstance(view, "请输入指定时间", false,
                    DialogInterface.OnClickListener {
                            _, _ ->
                        try {
                            // `toInt()` throws `NumberFormatException` on empty or non-digit text;
                            // the catch below turns that into an error toast.
                            val hour = view.findViewById<AppCompatEditText>(R.id.edit_calender_time)
                                .text.toString().toInt()
                            // The range is inclusive, so 0 and 23 are accepted and 24 is rejected
                            // without storing anything.
                            if (hour in 0..23) {
                                val nextDayTime: Preference? = preferenceScreen.
                                    findPreference<Preference>("next_day_time")
                                if (nextDayTime != null) {
                                    nextDayTime.summary = "当前指定时间：${hour}点"
                                }
                                // This branch writes through the field editor and updates
                                // `lessonStyle`, but never calls `callback.onRefresh()`.
                                edit.putInt("next_day_time",hour)
                                edit.apply()
                                InitData.lessonStyle.nextDayTime = hour
                            } else {
                                Toasty.error(requireContext(), "输入有问题呀~").show()
                            }

                        } catch (e: java.lang.Exception) {
                            Toasty.error(requireContext(), "输入有问题呀~").show()
                        }
                    },null).show(parentFragmentManager, "")
            }

        }
        // Returning true marks every click as handled, including keys with no branch.
        return true
    }

    /**
     * Must be called before any change or click that reaches `onRefresh()`, since `callback` is
     * `lateinit`.
     */
    fun setListener(callback: RefreshCallback) {
        this.callback = callback
    }

    /* 接收startActivityForResult返回的结果
    * requestCode：请求码  resultCode:结果码  data:返回的意图对象*/
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 13 matches both launches in `onPreferenceClick`; any other result code, such as a
        // cancel, leaves the screen unrefreshed.
        if (requestCode ==  13) {// 请求码
            if (resultCode == Activity.RESULT_OK) {
                callback.onRefresh()
            }
        }
    }
    /**
     * Only delegates to the superclass, with no extra cleanup.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
