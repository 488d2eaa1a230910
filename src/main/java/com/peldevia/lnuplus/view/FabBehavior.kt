/*
 * Hides a floating action button while content scrolls toward its end and shows it again when
 * content scrolls back, acting as a CoordinatorLayout behavior. onStartNestedScroll accepts
 * vertical scrolls, and onNestedScroll then picks hide or show from the consumed vertical
 * distance.
 */
package com.peldevia.lnuplus.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * @description:fab行为逻辑控制
 */
class FabBehavior(context: Context?, attrs: AttributeSet?) :
    FloatingActionButton.Behavior() {


    /**
     * Only an axes value of exactly vertical is accepted here, which lets onNestedScroll be
     * called; any other value falls through to the default decision.
     */
    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: FloatingActionButton,
        directTargetChild: View,
        target: View,
        nestedScrollAxes: Int
    ): Boolean = nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL ||
            super.onStartNestedScroll(
                coordinatorLayout,
                child,
                directTargetChild,
                target,
                nestedScrollAxes
            )

    override fun onNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: FloatingActionButton,
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int
    ) {
        super.onNestedScroll(
            coordinatorLayout,
            child,
            target,
            dxConsumed,
            dyConsumed,
            dxUnconsumed,
            dyUnconsumed
        )
        // Positive dyConsumed means the content moved toward its end, so 30 hides and -30 shows;
        // the visibility checks stop each frame of a long scroll from calling hide or show again.
        if (dyConsumed > 0 && child.visibility == View.VISIBLE) {
            child.hide(FabHideListener())
        } else if (dyConsumed < 0 && child.visibility != View.VISIBLE) {
            child.show()
        }
    }

    class FabHideListener : FloatingActionButton.OnVisibilityChangedListener() {
        @SuppressLint("RestrictedApi")
        override fun onHidden(fab: FloatingActionButton?) {
            super.onHidden(fab)
            // CoordinatorLayout skips GONE children when it sends nested scrolls, so INVISIBLE
            // keeps the button receiving scrolls and able to show again.
            fab?.visibility = View.INVISIBLE
        }
    }
}
