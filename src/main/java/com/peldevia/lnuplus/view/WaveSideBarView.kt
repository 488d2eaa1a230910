package com.peldevia.lnuplus.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.peldevia.lnuplus.R

/**
 * @description: 字母索引栏，☆ 和 A-Z 竖排在右侧（☆：SchoolAdapter.findPosition 给非字母开头的学校）
 * The view may cover the whole list: a touch that starts left of the letter column is not taken,
 * so it reaches the views below.
 */
class WaveSideBarView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface OnTouchLetterChangeListener {
        fun onLetterChange(letter: String)
    }

    private val letters = listOf("☆") + ('A'..'Z').map { it.toString() }
    private val columnWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
    }
    private val chosenColor = ContextCompat.getColor(context, R.color.colorBlue)
    // -1 while nothing is touched
    private var chosen = -1
    private var listener: OnTouchLetterChangeListener? = null

    fun setOnTouchLetterChangeListener(listener: OnTouchLetterChangeListener) {
        this.listener = listener
    }

    private val itemHeight: Float
        get() = (height - paddingTop - paddingBottom).toFloat() / letters.size

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val x = width - paddingRight - columnWidth / 2
        letters.forEachIndexed { i, letter ->
            paint.color = if (i == chosen) chosenColor else Color.GRAY
            paint.isFakeBoldText = i == chosen
            val y = paddingTop + itemHeight * i + itemHeight / 2 - (paint.descent() + paint.ascent()) / 2
            canvas.drawText(letter, x, y, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                if (event.actionMasked == MotionEvent.ACTION_DOWN && event.x < width - paddingRight - columnWidth) {
                    return false
                }
                val index = ((event.y - paddingTop) / itemHeight).toInt().coerceIn(0, letters.size - 1)
                if (index != chosen) {
                    chosen = index
                    listener?.onLetterChange(letters[index])
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                chosen = -1
                invalidate()
            }
        }
        return true
    }
}
