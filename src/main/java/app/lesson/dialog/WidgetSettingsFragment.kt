/*
 * Shows a preference screen for the widget's appearance and keeps three things in step: the stored
 * preferences, the shared `WidgetData.widgetStyle` object and a preview refreshed through
 * `RefreshCallback`. `onCreatePreferences` loads the screen, registers this fragment as change or
 * click listener and fills in the summaries. Slider and checkbox changes then pass through
 * `onPreferenceChange`, which rewrites the summary, copies the value onto `widgetStyle` and asks
 * for a refresh. Clicks open color picker dialogs, an hour input dialog or `ColorBoxActivity`,
 * whose result comes back in `onActivityResult`. `setCallback` must run before any change or
 * click, and `widgetStyle` must be non-null by then.
 */
package app.lesson.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import app.callback.RefreshCallback
import com.google.android.material.textfield.TextInputLayout
import com.shixia.colorpickerview.ColorPickerView
import com.shixia.colorpickerview.OnColorChangeListener
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.model.WidgetData
import com.peldevia.lnuplus.ui.activity.ColorBoxActivity
import es.dmoral.toasty.Toasty

class WidgetSettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * The same named preference file is opened again inside each color dialog's confirm listener,
     * so every write lands in one store.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * One editor is kept for the fragment's life. The height shrink and the next-day hour dialog
     * both write through it and apply at once.
     */
    private lateinit var editor: SharedPreferences.Editor
    /**
     * Lateinit. Any change, click or activity result that arrives before `setCallback` throws
     * `UninitializedPropertyAccessException` at the first `onRefresh()` call.
     */
    private lateinit var callback : RefreshCallback

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.widget_settings, rootKey)
        // `context!!` throws if the fragment is not attached. The editor is taken from this file
        // so that direct writes match what the preference views persist.
        sharedPreferences = context?.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)!!
        editor = sharedPreferences.edit()
        preferenceManager.findPreference<SeekBarPreference>("widget_text_size")?.let { textSizePref ->
            textSizePref.onPreferenceChangeListener = this
            // The summary shows the stored value on opening. After that it changes only in
            // `onPreferenceChange`, because a summary set here is never recomputed.
            textSizePref.summary = "${textSizePref.value}sp"
        }
        preferenceManager.findPreference<SeekBarPreference>("widget_height")?.let {
            it.onPreferenceChangeListener = this
            it.summary = "${it.value}dp"
        }
        preferenceManager.findPreference<SeekBarPreference>("widget_alpha")?.let {
            it.onPreferenceChangeListener = this
            // The value runs 0..255 and is shown as a percentage without rounding. For example,
            // 128 becomes 128f / 255 * 100, about 50.196, printed with all its float digits.
            it.summary = "${it.value.toFloat() / 255 * 100}%"
        }
        preferenceManager.findPreference<SeekBarPreference>("widget_radius")?.let {
            it.onPreferenceChangeListener = this
            it.summary = "${it.value}"
        }
        preferenceManager.findPreference<SeekBarPreference>("widget_width_distance")?.let {
            it.onPreferenceChangeListener = this
            it.summary = "${it.value}dp"
        }
        preferenceManager.findPreference<SeekBarPreference>("widget_height_distance")?.let {
            it.onPreferenceChangeListener = this
            it.summary = "${it.value}dp"
        }
        preferenceManager.findPreference<SeekBarPreference>("widget_padding")?.let {
            it.onPreferenceChangeListener = this
            it.summary = "${it.value}dp"
        }
        preferenceManager.findPreference<SeekBarPreference>("widget_time_text_size")?.let {
            it.onPreferenceChangeListener = this
            it.summary = "${it.value}sp"
        }

        // Checkboxes need no summary. Their listener only mirrors the new state onto `widgetStyle`
        // and refreshes.
        preferenceManager.findPreference<CheckBoxPreference>("widget_show_weekend")?.onPreferenceChangeListener = this

        preferenceManager.findPreference<CheckBoxPreference>("widget_show_not_in_this_week")?.onPreferenceChangeListener = this

        preferenceManager.findPreference<CheckBoxPreference>("widget_show_teacher")?.onPreferenceChangeListener = this

        preferenceManager.findPreference<CheckBoxPreference>("widget_sunday_first")?.onPreferenceChangeListener = this

        preferenceManager.findPreference<CheckBoxPreference>("widget_show_time")?.onPreferenceChangeListener = this

        preferenceManager.findPreference<CheckBoxPreference>("widget_show_time_count")?.onPreferenceChangeListener = this

        preferenceManager.findPreference<CheckBoxPreference>("widget_next_day")?.let { swPref ->
            swPref.onPreferenceChangeListener = this
            // `swPref.preferenceManager` is the same manager as the fragment's. The hour entry
            // starts enabled only when the switch is currently checked.
            swPref.preferenceManager.findPreference<Preference>("widget_next_day_time")?.let {
                it.isEnabled = swPref.isChecked
            }
        }

        preferenceManager.findPreference<Preference>("widget_next_day_time")?.let {
            it.onPreferenceClickListener = this
            // The hour comes straight from the preference file and defaults to 21 when it was
            // never set. It is a plain `Preference`, so the hour dialog updates this summary
            // itself.
            it.summary = "当前指定时间：${sharedPreferences.getInt("widget_next_day_time", 21)}点"
        }

        preferenceManager.findPreference<Preference>("widget_text_color")?.onPreferenceClickListener = this

        preferenceManager.findPreference<Preference>("widget_date_and_time_text_color")?.onPreferenceClickListener = this

        preferenceManager.findPreference<Preference>("widget_date_color")?.onPreferenceClickListener = this

        preferenceManager.findPreference<Preference>("widget_background")?.onPreferenceClickListener = this

        preferenceManager.findPreference<Preference>("color_box")?.onPreferenceClickListener = this
    }

    /**
     * Returning true lets the preference persist `newValue` itself. This method therefore only
     * updates the summary and `widgetStyle`, then refreshes.
     */
    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
        // A null preference is accepted unchanged.
        preference ?: return true
        when (preference.key) {
            "widget_text_size" -> {
                preference.summary = "${newValue}sp"
                // Every slider key casts `newValue` to `Int` and every checkbox key casts it to
                // `Boolean`. A key bound to another type would throw `ClassCastException` here.
                WidgetData.widgetStyle!!.textSize = newValue as Int
                callback.onRefresh()
            }
            "widget_height" -> {
                preference.summary = "${newValue}dp"
                WidgetData.widgetStyle!!.height = newValue as Int
                callback.onRefresh()
            }
            "widget_alpha" -> {
                preference.summary = "${(newValue as Int).toFloat() / 255 * 100}%"
                WidgetData.widgetStyle!!.alpha = newValue
                callback.onRefresh()
            }
            "widget_radius" -> {
                preference.summary = "$newValue"
                WidgetData.widgetStyle!!.round = newValue as Int
                callback.onRefresh()
            }
            "widget_width_distance" -> {
                preference.summary = "${newValue}dp"
                WidgetData.widgetStyle!!.widthDistant = newValue as Int
                callback.onRefresh()
            }
            "widget_height_distance" -> {
                preference.summary = "${newValue}dp"
                WidgetData.widgetStyle!!.heightDistant = newValue as Int
                // The refresh runs before the item height may be shrunk below; a shrink redraws
                // once more with the new height.
                callback.onRefresh()
                // This is the spacing between items, as set by the slider.
                val heightDistance = newValue
                val topBarHeight = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    50F,
                    requireContext().resources.displayMetrics
                ).toInt()
                // Worked example: at a density of 3, `topBarHeight` is 150, so `height` is 1770.
                // With 5 lessons a day and a distance of 10, `reduceHeight` is 1770 - 4*10 = 1730
                // and `itemHeight` is 346.
                val height = 1920 - topBarHeight
                // Only the gaps between items are subtracted, so the count minus one gaps are
                // taken off.
                val reduceHeight = height - (sharedPreferences.getInt("every_day_count", 5) - 1) * heightDistance
                // Integer division, so any remainder is dropped. A stored "every_day_count" of 0
                // would throw here.
                val itemHeight = reduceHeight / sharedPreferences.getInt("every_day_count", 5)
                // Shrink the item height when all lessons of a day no longer fit
                if (sharedPreferences.getInt("widget_height", (height - 40) / 5) > itemHeight) {
                    // Written at once: left pending in the shared editor, it would be written by
                    // a later editor.apply() over a height the user set since.
                    editor.putInt("widget_height", itemHeight).apply()
                    // Setting the seek bar value also persists it through the preference, but it
                    // calls no change listener: the style, the summary and the preview follow here.
                    preferenceManager.findPreference<SeekBarPreference>("widget_height")!!.value = itemHeight
                    // This runs after the seek bar value was changed in code, so no listener has
                    // copied it to the style. It is set here by hand.
                    WidgetData.widgetStyle!!.height = itemHeight
                    preferenceManager.findPreference<SeekBarPreference>("widget_height")!!.summary = "${itemHeight}dp"
                    callback.onRefresh()
                }
            }
            "widget_padding" -> {
                preference.summary = "${newValue}dp"
                WidgetData.widgetStyle!!.padding = newValue as Int
                callback.onRefresh()
            }
            "widget_time_text_size" -> {
                preference.summary = "${newValue}sp"
                WidgetData.widgetStyle!!.timeTextSize = newValue as Int
                callback.onRefresh()
            }
            "widget_show_weekend" -> {
                WidgetData.widgetStyle!!.showWeekend = newValue as Boolean
                callback.onRefresh()
            }
            "widget_sunday_first" -> {
                WidgetData.widgetStyle!!.sundayFirst = newValue as Boolean
                callback.onRefresh()
            }
            "widget_show_not_in_this_week" -> {
                WidgetData.widgetStyle!!.showNotInThisWeek = newValue as Boolean
                callback.onRefresh()
            }
            "widget_show_time" -> {
                WidgetData.widgetStyle!!.showTime = newValue as Boolean
                callback.onRefresh()
            }
            "widget_show_teacher" -> {
                WidgetData.widgetStyle!!.showTeacher = newValue as Boolean
                callback.onRefresh()
            }
            "widget_show_time_count" -> {
                WidgetData.widgetStyle!!.showTimeCount = newValue as Boolean
                callback.onRefresh()
            }
            "widget_next_day" -> {
                // This switch only toggles the hour entry and refreshes. `widgetStyle` has no
                // field set for it here.
                val checked = newValue as Boolean
                preferenceManager.findPreference<Preference>("widget_next_day_time")?.isEnabled = checked
                callback.onRefresh()
            }
        }
        // Unknown keys fall through and are accepted as well.
        return true
    }

    override fun onPreferenceClick(preference: Preference?): Boolean {
        // Returning true marks the click as handled in every case, including a null preference.
        preference ?: return true
        when (preference.key) {
            "widget_text_color" -> {
                val customColorView = LayoutInflater.from(context)
                    .inflate(R.layout.color_picker, null, false)
                // The default is used when the user confirms without moving the picker. The picker
                // listener below overwrites this captured variable, and the confirm listener reads
                // it when the button is pressed.
                var textColor = "#F44336"
                // The dialog is shown before the picker listener is set. The listener still
                // applies, because the view was inflated above and the user can only pick after
                // this method returns.
                CustomViewDialog.newInstance(
                    customColorView,
                    "请选择课程格子文字颜色",
                    false,
                    DialogInterface.OnClickListener { dialog, which ->
                        val sharedPreferences = requireContext().getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
                        sharedPreferences.edit().apply {
                            // Color preferences are written only here, as strings. The click-only
                            // `Preference` does not persist anything itself.
                            putString("widget_text_color", textColor)
                            apply()
                        }
                        WidgetData.widgetStyle!!.textColor = textColor
                        callback.onRefresh()
                    },
                    null
                ).show(childFragmentManager, "pickColor")
                customColorView.findViewById<ColorPickerView>(R.id.color_pick_view).setOnColorChangeListener(object : OnColorChangeListener {
                    override fun colorChanged(color: Int) {
                        // `%08x` prints the ARGB int as eight hex digits, with two's complement
                        // for negative ints. For example, 0xFFF44336 gives "fff44336", then
                        // "#fff44336".
                        textColor = String.format("%08x", color)
                        textColor = "#$textColor"
                    }
                })
            }
            "widget_date_color" -> {
                // This follows the same flow as the text color, but stores under
                // `widget_date_color` and sets `widgetStyle.dateColor`.
                val customColorView = LayoutInflater.from(context)
                    .inflate(R.layout.color_picker, null, false)
                var dateColor = "#F44336"
                CustomViewDialog.newInstance(
                    customColorView,
                    "请选择日期栏“今日”指示按钮颜色",
                    false,
                    DialogInterface.OnClickListener { dialog, which ->
                        val sharedPreferences = requireContext().getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
                        sharedPreferences.edit().apply {
                            putString("widget_date_color", dateColor)
                            apply()
                        }
                        WidgetData.widgetStyle!!.dateColor = dateColor
                        callback.onRefresh()
                    },
                    null
                ).show(childFragmentManager, "pickColor")
                customColorView.findViewById<ColorPickerView>(R.id.color_pick_view).setOnColorChangeListener(object : OnColorChangeListener {
                    override fun colorChanged(color: Int) {
                        dateColor = String.format("%08x", color)
                        dateColor = "#$dateColor"
                    }
                })
            }
            "widget_date_and_time_text_color" -> {
                // This follows the same flow again, for `widget_date_and_time_text_color`.
                val customColorView = LayoutInflater.from(context)
                    .inflate(R.layout.color_picker, null, false)
                var textColor = "#F44336"
                CustomViewDialog.newInstance(
                    customColorView,
                    "请选择时间和日期文字颜色",
                    false,
                    DialogInterface.OnClickListener { dialog, which ->
                        val sharedPreferences = requireContext().getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
                        sharedPreferences.edit().apply {
                            putString("widget_date_and_time_text_color", textColor)
                            apply()
                        }
                        WidgetData.widgetStyle!!.dateAndTimeTextColor = textColor
                        callback.onRefresh()
                    },
                    null
                ).show(childFragmentManager, "pickColor")
                customColorView.findViewById<ColorPickerView>(R.id.color_pick_view).setOnColorChangeListener(object : OnColorChangeListener {
                    override fun colorChanged(color: Int) {
                        textColor = String.format("%08x", color)
                        textColor = "#$textColor"
                    }
                })
            }
            "widget_background" -> {
                val customColorView = LayoutInflater.from(context)
                    .inflate(R.layout.color_picker, null, false).also { it.findViewById<LinearLayout>(R.id.color_pick_view).removeView(it.findViewById(R.id.bar)) }
                // The default is written with all eight digits, whereas the other color dialogs
                // default to six.
                var color = "#FFF44336"
                CustomViewDialog.newInstance(
                    customColorView,
                    "请选择小部件背景颜色",
                    false,
                    DialogInterface.OnClickListener {dialog, which ->
                        val sharedPreferences = requireContext().getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
                        sharedPreferences.edit().apply {
                            // Only the preference is written for the background. No `widgetStyle`
                            // field is set before the refresh.
                            putString("widget_background", color)
                            apply()
                        }
                        callback.onRefresh()
                    },
                    null
                ).show(childFragmentManager, "pickColor")
                customColorView.findViewById<ColorPickerView>(R.id.color_pick_view).setOnColorChangeListener(object : OnColorChangeListener {
                    override fun colorChanged(selectedColor: Int) {
                        color = String.format("%08x", selectedColor)
                        color = "#$color"
                    }
                })
            }
            "widget_next_day_time" -> {
                val view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null, false)
                // Only the hint states the range. The confirm listener enforces it.
                view.findViewById<TextInputLayout>(R.id.til_count_down_time).hint = "输入范围0~23"
                CustomViewDialog.newInstance(
                        view,
                        "请输入指定时间",
                        false,
                        DialogInterface.OnClickListener { _, _ ->
                            try {
                                val text = view.findViewById<AppCompatEditText>(R.id.edit_calender_time)
                                // Empty or non-numeric text throws `NumberFormatException`. The
                                // catch below turns that into the same error toast as an
                                // out-of-range hour.
                                val textValue = text.text.toString().toInt()
                                // For example, "21" is saved and shown, while "24" or "-1" only
                                // shows the toast and keeps the old hour.
                                if (textValue in 0..23) {
                                    preferenceManager.findPreference<Preference>("widget_next_day_time")?.run {
                                        summary = "当前指定时间：${textValue}点"
                                    }
                                    // The hour is written through the shared editor and applied at
                                    // once. Nothing here sets `widgetStyle` or calls the refresh
                                    // callback.
                                    editor.putInt("widget_next_day_time", textValue)
                                    editor.apply()
                                } else Toasty.error(requireContext(), "输入有问题呀~").show()
                            }catch (e: Exception){
                                Toasty.error(requireContext(), "输入有问题呀~").show()
                            }
                        },
                        null
                ).show(childFragmentManager, "")
            }
            "color_box" -> {
                // Request code 13 is matched in `onActivityResult`.
                startActivityForResult(Intent(requireContext(), ColorBoxActivity::class.java), 13)
            }
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A canceled result or another request code does nothing. `RESULT_OK` from the color box
        // only triggers a refresh, with no preference read here.
        if (requestCode == 13 && resultCode == Activity.RESULT_OK) {
            callback.onRefresh()
        }
    }

    /**
     * Call this right after creating the fragment, before it can receive any change or click,
     * because `callback` is lateinit.
     */
    fun setCallback(callback: RefreshCallback) {
        this.callback = callback
    }


    /**
     * This only delegates to the superclass and releases nothing of its own.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
