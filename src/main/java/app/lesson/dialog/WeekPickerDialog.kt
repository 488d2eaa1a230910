/*
 * Builds a seek-bar dialog whose positions 0..weekCount-1 stand for weeks 1..weekCount, and keeps
 * the label one above the position. Only the confirm button reports, and it passes the raw
 * position to the callback.
 */
package app.lesson.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.callback.PositionCallback
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.model.InitData

/**
 * Picks one of the weeks 1..weekCount with a seek bar; the callback gets the 0-based position.
 */
class WeekPickerDialog : DialogFragment() {
    /**
     * The callback is kept only in this instance, not in the arguments. When it is null, the
     * confirm button just closes the dialog.
     */
    private var callback: PositionCallback? = null

    companion object {
        fun newInstance(currentWeek: Int, callback: PositionCallback): WeekPickerDialog {
            val dialog = WeekPickerDialog()
            dialog.arguments = Bundle().apply { putInt("currentWeek", currentWeek) }
            dialog.callback = callback
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_choose_week, null, false)
        val weekText = view.findViewById<TextView>(R.id.choose_week_timetable)
        val seekBar = view.findViewById<SeekBar>(R.id.seekBar_choose_week)
        // max is set before progress so that progress is clamped to this range and not to the
        // default one. With 18 weeks, max is 17 and currentWeek 5 gives progress 4. A missing
        // currentWeek reads as 0, which gives -1, clamped to 0, so week 1 is shown.
        seekBar.max = InitData.lessonStyle.weekCount - 1
        seekBar.progress = requireArguments().getInt("currentWeek") - 1
        weekText.text = "\u7b2c${seekBar.progress + 1}\u5468"
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                weekText.text = "\u7b2c${progress + 1}\u5468"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        return AlertDialog.Builder(requireContext())
            .setTitle("选择周数")
            .setView(view)
            .setPositiveButton("确定") { _, _ -> callback?.onPositionSelected(seekBar.progress) }
            .setNegativeButton("取消", null)
            .create()
    }
}
