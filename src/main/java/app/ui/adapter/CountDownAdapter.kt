/*
 * Shows countdown entries as cards in a RecyclerView and hosts the bottom-sheet dialog that adds,
 * edits and saves them. onBindViewHolder fills each card from the countDowns list, using
 * CourseWeek.daysUntil for the day count and ColorHelper for the card colour. A card click reopens
 * showCountDownDialog in edit mode, and a long click asks for confirmation before deleting through
 * the repository. In the dialog, the date/time pickers and the colour picker write into local
 * variables. The save button reads those variables to build a CountDown, removes the old entry
 * when editing, inserts the new one and refreshes the list.
 */
package app.ui.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputLayout
import com.shixia.colorpickerview.ColorPickerView
import com.shixia.colorpickerview.OnColorChangeListener
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.model.room.CountDown
import com.peldevia.lnuplus.model.room.TimetableRepository
import com.peldevia.lnuplus.view.ScrollTextView
import app.view.ids.ViewIds
import app.crypto.ColorHelper
import app.crypto.CourseWeek
import app.lesson.dialog.CustomViewDialog
import app.lesson.dialog.MessageDialog
import es.dmoral.toasty.Toasty
import java.text.DecimalFormat

/**
 * A null countDowns list is treated as empty by getItemCount, but onBindViewHolder dereferences it
 * with !!.
 */
class CountDownAdapter(val context: Context, val countDowns: ArrayList<CountDown>?,val fragmentManager:FragmentManager,val repository: TimetableRepository) :
    RecyclerView.Adapter<CountDownAdapter.CountDownViewHolder>() {

    class CountDownViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lessonNameView: ScrollTextView = itemView.findViewById(R.id.countdown_lessonName)

        val timeView: ScrollTextView = itemView.findViewById(R.id.countdown_time)

        val locationView: ScrollTextView = itemView.findViewById(R.id.countdown_location)

        val yiguoView: TextView = itemView.findViewById(R.id.textView_cd_yiguo)

        val timeLabelView: TextView = itemView.findViewById(R.id.textView_cd_time)

        val cardView: MaterialCardView = itemView.findViewById(R.id.item_count_down_card_view)

        init {
            //更新卡片高度
            val cardLayout:LinearLayout = itemView.findViewById(R.id.item_count_down_linear)
            // Casting the item's context to Activity means the adapter only works with layouts
            // inflated from an Activity context.
            val wm = (cardLayout.context as Activity).windowManager
            val display = wm.defaultDisplay
            val dw = display.width
            val layoutParams = cardLayout.layoutParams
            // Each card gets half the display width and a height from 400 to 499 px, since
            // Math.random() is in [0, 1). The height is fixed when the holder is created, so a
            // recycled card keeps its first random height.
            layoutParams.width = dw / 2
            layoutParams.height = (400 + Math.random() * 100).toInt()
            cardLayout.layoutParams = layoutParams
        }
    }

    /**
     * 解析显示数据内容
     */
    override fun onBindViewHolder(holder: CountDownViewHolder, position: Int) {
        val countDown = countDowns!![position]
        // A negative result means the countdown's time has already passed; zero or more is the
        // number of days left.
        val leftTime = CourseWeek.daysUntil(countDown.time)
        // Colours are loaded before `colorFor` is used below.
        ColorHelper.loadColors(context)
        if (leftTime < 0) {
            holder.cardView.setCardBackgroundColor(Color.GRAY)
        } else {
            // A stored colour of "0" means "no custom colour", so the colour comes from the lesson
            // name. Any other value must be a string that Color.parseColor accepts, or it throws
            // IllegalArgumentException.
            holder.cardView.setCardBackgroundColor(
                if(countDown.color == "0") ColorHelper.colorFor(countDown.lessonName) else Color.parseColor(countDown.color)
            )
        }
        holder.lessonNameView.text = countDown.lessonName
        // A recycled card still holds the texts of the item it showed before.
        holder.timeView.text = ""
        holder.locationView.text = ""
        holder.yiguoView.text = "还有"
        holder.timeLabelView.text = ""

        if (countDown.time.isNotEmpty()) {
            holder.timeView.text = countDown.time
        }
        // A passed entry shows the absolute day count, so leftTime -3 displays "3" beside 已过. An
        // entry with an empty time keeps an empty day label even when leftTime is not negative.
        if (leftTime < 0) {
            holder.yiguoView.text = "已过"
            holder.timeLabelView.text = (-leftTime).toString()
        } else if (countDown.time.isNotEmpty()) {
            holder.timeLabelView.text = leftTime.toString()
        }
        if (countDown.location.isNotEmpty()) {
            holder.locationView.text = countDown.location
        }

        holder.cardView.setOnClickListener {
            // Reads the entry at the position captured when this card was bound. All stored fields
            // are passed back in so the save path can rebuild and delete the original entry.
            val c = countDowns!![position]
            //编辑该条倒计时
            showCountDownDialog(true, c.lessonName, c.location, c.time, c.year,c.month,c.day,c.hour,c.minute,c.cdType, c.color)
        }
        holder.cardView.setOnLongClickListener {
            val listener = DialogInterface.OnClickListener { dialog, which ->
                repository.deleteCountDown(countDown)
                Toasty.success(context, "删除成功~", Toast.LENGTH_SHORT).show()
            }
            MessageDialog.newInstance("提醒", "你真的要删除这个倒计时吗", false, listener, null).show(
                fragmentManager,
                "delete_countdown"
            )
            // Returning true consumes the long press, so the card's click listener does not also
            // open the edit dialog.
            true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountDownViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_countdown, parent, false)
        return CountDownViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return if (null == countDowns) 0 else countDowns.size
    }

    /**
     * The 9999 date defaults and cdColor "0" describe a new entry with no chosen time and no
     * custom colour. The save path passes these straight into the new CountDown unless a picker
     * overwrites them.
     */
    @SuppressLint("SetTextI18n")
    fun showCountDownDialog(
        isEdit: Boolean = false,
        lessonName: String = "",
        lessonLocation: String = "",
        lessonDate: String = "",
        year: Int = 9999,
        month: Int = 9999,
        day: Int = 9999,
        hour: Int = 9999,
        minute: Int = 9999,
        cdType: Int = 0,
        cdColor:String = "0"
    ) {
        val bottomSheetDialog = BottomSheetDialog(context, R.style.TransparentBottomSheetStyle)


        // These locals are captured by the picker and save listeners below. They hold the dialog's
        // current choices between callbacks.
        var date = lessonDate
        var resultYear = year
        var resultMonth = month
        var resultDay = day
        var resultHour = hour
        var resultMinute = minute
        var resultType = 0

        var resultColor = cdColor

        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.dialog_addcountdown, null, false)
        val titleTextView: TextView = dialogView.findViewById(R.id.edit_title)
        val saveButton: MaterialButton = dialogView.findViewById(R.id.button_save)
        val lessonNameTil = dialogView.findViewById<TextInputLayout>(R.id.til_cd_name)
        val lessonNameEt = dialogView.findViewById<AppCompatEditText>(R.id.edit_cd_name)
        val lessonLocationEt =
            dialogView.findViewById<AppCompatEditText>(R.id.edit_cd_location)
        val lessonDateTextView = dialogView.findViewById<MaterialButton>(R.id.button_pick_time)

        val cdChipGroup = dialogView.findViewById<ChipGroup>(R.id.chip_group)
        val cdKaoshiChip: Chip = dialogView.findViewById(R.id.chip_kaoshi)
        val cdShenghuoChip: Chip = dialogView.findViewById(R.id.chip_shenghuo)
        val cdJieriChip: Chip = dialogView.findViewById(R.id.chip_jieri)
        val cdZuoyeChip: Chip = dialogView.findViewById(R.id.chip_zuoye)
        val cdOtherChip: Chip = dialogView.findViewById(R.id.chip_other)

        val cdPickColor:MaterialButton = dialogView.findViewById(R.id.pick_color)

        if (isEdit) {
            titleTextView.text = "编辑倒计时"
            lessonNameEt.setText(lessonName)
            lessonLocationEt.setText(lessonLocation)

            // An empty date leaves the button with the label from its layout.
            if (lessonDate != "") {
                lessonDateTextView.text = lessonDate
            }


            // Black stands for the default colour in the button text, matching the "0" value reset
            // by the default-colour button.
            cdPickColor.setTextColor(if(cdColor == "0") Color.parseColor("#000000") else Color.parseColor(cdColor))

        }

        // Preselects the chip for the stored type. Types 1 to 4 map to their chips, and 0 or any
        // unknown value falls back to the first chip. The save handler applies the reverse
        // mapping.
        when(cdType){
            1 -> cdShenghuoChip.isChecked = true
            2 -> cdJieriChip.isChecked = true
            3 -> cdZuoyeChip.isChecked = true
            4 -> cdOtherChip.isChecked = true
            else -> cdKaoshiChip.isChecked = true
        }

        lessonDateTextView.setOnClickListener {
            // The date picker opens at CourseWeek's date. Because it takes a zero-based month,
            // CourseWeek.month is shifted down by one. Choosing a date chains into a time picker,
            // and nothing is stored until a time is also set.
            DatePickerDialog(
                context,
                DatePickerDialog.OnDateSetListener { view, _year, month, dayOfMonth ->
                    //修改日期显示内容，同时获取date内容
                    TimePickerDialog(
                        context,
                        TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                            date =
                                _year.toString() + "-" + (month+1) + "-" + dayOfMonth + " " + hourOfDay + ":" + DecimalFormat(
                                    "00"
                                ).format(
                                    minute.toLong()
                                )

                            // resultMonth keeps the picker's zero-based month while the text shows
                            // month+1. For example, the third month, day 5, at 9:07 gives text
                            // "Y-3-5 9:07" with resultMonth 2. Minutes are zero-padded, but hours
                            // are not.
                            resultYear = _year

                            resultMonth = month
                            resultDay = dayOfMonth
                            resultHour = hourOfDay
                            resultMinute = minute
                            lessonDateTextView.text = date
                        },
                        CourseWeek.hourOfDay,
                        CourseWeek.minute, true
                    ).show()
                },
                CourseWeek.year,
                CourseWeek.month-1,
                CourseWeek.dayOfMonth
            ).show()
        }



        cdPickColor.setOnClickListener(View.OnClickListener {
            val inflater: LayoutInflater = LayoutInflater.from(context)
            val view: View = inflater.inflate(R.layout.dialog_colorpick, null, false)
            // Confirming without touching the picker stores "#ff0000", because the change listener
            // has not run yet.
            var color = "#ff0000"
            val dialog =
                CustomViewDialog.newInstance(
                    view
                    ,
                    "请选择课程背景颜色",
                    false,
                    DialogInterface.OnClickListener { _, _ ->
                        resultColor = color
                        cdPickColor.setTextColor(Color.parseColor(color))
                    },
                    null
                )
            // Uses the hosting activity's fragment manager, not the adapter's fragmentManager, so
            // context must be an AppCompatActivity.
            dialog.show((context as AppCompatActivity).supportFragmentManager, "pickColor")
            val colorPickerView = view.findViewById<ColorPickerView>(ViewIds.color_pick_view)
            colorPickerView.setOnColorChangeListener(object : OnColorChangeListener {
                override fun colorChanged(selectColor: Int) {
                    // Formats the ARGB int as eight hex digits and drops the two alpha digits. For
                    // example, 0xFF336699 becomes "ff336699" and then "#336699".
                    color = String.format("%08x", selectColor)
                    color = "#" + color.substring(2, color.length)
                }
            })
            // Resets to the "0" default and closes the dialog without going through the
            // positive-button listener.
            val buttonColorDefault: MaterialButton = view.findViewById(ViewIds.button_color_default)
            buttonColorDefault.setOnClickListener(View.OnClickListener {
                resultColor = "0"
                cdPickColor.setTextColor(Color.parseColor("#000000"))
                dialog.dismiss()
            })
        })

        saveButton.setOnClickListener {
            // Chip zuoye and the case where no chip is checked both fall into the else branch and
            // become type 3.
            when(cdChipGroup.checkedChipId){
                R.id.chip_kaoshi -> resultType = 0
                R.id.chip_shenghuo -> resultType = 1
                R.id.chip_jieri -> resultType = 2
                R.id.chip_other -> resultType = 4
                else -> resultType = 3
            }


            // A blank name or one over 30 characters shows an error on the input layout and leaves
            // the sheet open.
            if (lessonNameEt.text.isNullOrBlank() || lessonNameEt.text.toString().length > 30) {
                lessonNameTil.error = "请按要求输入"
            } else {
                val countDown = CountDown(
                    lessonNameEt.text.toString(), date, resultYear, resultMonth, resultDay, resultHour, resultMinute
                    , lessonLocationEt.text.toString(), resultColor, resultType
                )
                //插入
                // The key is name and time, so an edit that changed either would keep the old row.
                if (isEdit) {
                    // Rebuilds the original entry from the dialog's arguments, so these must be
                    // the values the entry was stored with.
                    repository.deleteCountDown(CountDown(lessonName, lessonDate, year, month, day, hour, minute, lessonLocation, cdColor, cdType))
                }
                repository.insertCountDowns(countDown)


                //刷新列表
                notifyDataSetChanged()
                Toasty.success(context, "保存成功", Toast.LENGTH_SHORT).show()
                bottomSheetDialog.dismiss()

            }
        }


        bottomSheetDialog.setContentView(dialogView)
        // Clears the background of the Material bottom-sheet container so the rounded look of the
        // inflated layout is not covered.
        bottomSheetDialog.window?.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.setBackgroundColor(
            Color.TRANSPARENT
        )
        bottomSheetDialog.show()


    }
}
