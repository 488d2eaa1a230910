/*
 * A TextView that always reports itself focused, so a marquee ellipsize set on it keeps running
 * without the view holding real focus.
 */
package com.peldevia.lnuplus.view

import android.content.Context
import android.util.AttributeSet

/**
 * @description: 跑马灯textview
 */
class ScrollTextView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    androidx.appcompat.widget.AppCompatTextView(context, attrs, defStyleAttr) {

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    override fun isFocused(): Boolean {
        return true
    }
}
