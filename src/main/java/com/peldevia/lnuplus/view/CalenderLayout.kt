/*
 * A LinearLayout subclass with no behaviour of its own; both constructors pass context, attributes
 * and style straight to LinearLayout.
 */
package com.peldevia.lnuplus.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * 课程表自定义控件
 */
class CalenderLayout : LinearLayout {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
    }
}
