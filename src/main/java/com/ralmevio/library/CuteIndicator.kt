/*
 * A LinearLayout that draws one rounded pill per ViewPager page, the current page's pill stretched
 * to selectedWidth. initAttributes reads sizes, colours and switches once, from the constructors.
 * setupWithViewPager sizes the view and registers a listener that stores currentPosition and
 * positionOffset and then invalidates. onDraw turns those two values into each pill's bounds, so
 * as the pager scrolls, the extra width moves from the current pill to the next.
 */
package com.ralmevio.library

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.peldevia.lnuplus.R

class CuteIndicator : LinearLayout {
    /**
     * 滑块宽度
     */
    private var selectedWidth = 0f

    /**
     * 点点的直径
     */
    private var diameter = 0f

    /**
     * 点点之间的间距
     */
    private var spacing = 0f

    /**
     * 笔刷
     */
    lateinit var paint: Paint

    /**
     * 点点数量
     */
    private var count = 0

    /**
     * 阴影半径
     */
    private var shadowRadius = 0f

    /**
     * 当前viewpager的位置
     */
    private var currentPosition = 0

    /**
     * viewpager滑动的偏移位置
     */
    private var positionOffset = 0f

    /**
     * 画点点用的矩形
     */
    private var rect = RectF()

    /**
     * 点点颜色
     */
    private var indicatorColor = 0xFFFFFFFF

    /**
     * 阴影颜色
     */
    private var shadowColor = 0x88000000

    /**
     * 是否拥有动画，默认拥有
     */
    private var isAnimation = true

    /**
     * 是否拥有阴影，默认拥有
     */
    private var isShadow = true

    constructor(context: Context) : super(context) {
        initAttributes(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttributes(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initAttributes(attrs, defStyle)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Skipped in the layout editor preview and until setupWithViewPager has set count.
        if (isInEditMode || count == 0) return
        var left = 0f
        var right = 0f
        // Example with diameter 10, spacing 5, selectedWidth 20, currentPosition 0 and offset 0.5:
        // pill 0 spans 0 to 15, pill 1 spans 20 to 35, pill 2 spans 40 to 50.
        for (i in 0 until count) {
            when {
                i < currentPosition -> {
                    left = (diameter + spacing) * i
                    right = left + diameter
                }
                i == currentPosition -> {
                    left = (diameter + spacing) * i
                    right = left + diameter + (selectedWidth - diameter) * (1 - positionOffset)
                }
                // The next pill takes the width the current one gives up, so together they always
                // span selectedWidth + diameter and later pills stay in place.
                i == currentPosition + 1 -> {
                    left =
                        diameter + (selectedWidth - diameter) * (1 - positionOffset) + (diameter + spacing) * (i - 1) + spacing
                    right = selectedWidth + (diameter + spacing) * i
                }
                else -> {
                    left = selectedWidth + spacing + (diameter + spacing) * (i - 1)
                    right = left + diameter
                }
            }
            // Indexed assignment calls RectF.set(left, top, right, bottom); a height of diameter
            // with corner radius diameter / 2 gives round ends.
            rect[left, 0f, right] = diameter
            canvas.drawRoundRect(rect, diameter / 2, diameter / 2, paint)
        }
    }

    /**
     * The view must already have layoutParams, e.g. after inflation into a parent. count is read
     * only here, so a later change in the adapter's page count is not seen.
     */
    fun setupWithViewPager(viewPager: ViewPager) {
        if (viewPager.adapter == null) {
            throw IllegalArgumentException("viewPager adapter not be null")
        }
        count = viewPager.adapter!!.count
        if (isShadow) {
            // For 3 pages with diameter 10, spacing 5 and selectedWidth 20: 15 * 2 + 20 = 50, plus
            // shadowRadius to leave room for the offset shadow.
            layoutParams.width =
                ((spacing + diameter) * (count - 1) + selectedWidth + shadowRadius).toInt()
            layoutParams.height = (diameter + shadowRadius).toInt()
        } else {
            layoutParams.width = ((spacing + diameter) * (count - 1) + selectedWidth).toInt()
            layoutParams.height = diameter.toInt()
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // With isAnimation off, positionOffset stays 0 and only onPageSelected moves the wide dot, so
                // it jumps instead of sliding.
                if (isAnimation) {
                    currentPosition = position
                    this@CuteIndicator.positionOffset = positionOffset
                    invalidate()
                }
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (!isAnimation) {
                    currentPosition = position
                    invalidate()
                }
            }
        })
    }

    private fun initAttributes(attrs: AttributeSet?, defStyle: Int) {
        selectedWidth = dpToPx(20f)
        diameter = dpToPx(10f)
        spacing = dpToPx(5f)
        shadowRadius = dpToPx(2f)
        // A ViewGroup skips onDraw by default, so without this no pills are drawn.
        setWillNotDraw(false)
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.CuteIndicator, defStyle, 0)
        // Colours are held as Long because literals such as 0xFFFFFFFF exceed Int; toInt turns
        // them back into ARGB ints.
        indicatorColor = typedArray.getColor(
            R.styleable.CuteIndicator_IndicatorColor,
            indicatorColor.toInt()
        ).toLong()
        shadowColor = typedArray.getColor(
            R.styleable.CuteIndicator_IndicatorShadowColor,
            shadowColor.toInt()
        ).toLong()
        selectedWidth =
            typedArray.getDimension(
                R.styleable.CuteIndicator_IndicatorSelectedWidthDimension,
                selectedWidth
            )
        diameter = typedArray.getDimension(R.styleable.CuteIndicator_IndicatorDiaDimension, diameter)
        spacing =
            typedArray.getDimension(R.styleable.CuteIndicator_IndicatorSpaceDimension, spacing)
        shadowRadius = typedArray.getDimension(
            R.styleable.CuteIndicator_IndicatorShadowRadiusDimension,
            shadowRadius
        )
        isAnimation =
            typedArray.getBoolean(R.styleable.CuteIndicator_IndicatorIsAnimation, isAnimation)
        isShadow = typedArray.getBoolean(R.styleable.CuteIndicator_IndicatorIsShadow, isShadow)
        typedArray.recycle()
        if (isShadow) {
            // setShadowLayer on shapes may not be drawn on a hardware-accelerated canvas, so a
            // software layer is used when shadows are on.
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        }
        paint = Paint()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.color = indicatorColor.toInt()
        paint.style = Paint.Style.FILL
        if (isShadow) {
            paint.setShadowLayer(
                shadowRadius,
                shadowRadius / 2,
                shadowRadius / 2,
                shadowColor.toInt()
            )
        }
    }

    private fun dpToPx(dpValue: Float): Float {
        return dpValue * context.resources.displayMetrics.density
    }
}
