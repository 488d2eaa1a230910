package app.crypto

import android.content.Context
import android.content.Intent
import com.peldevia.lnuplus.widget.DayWidget
import com.peldevia.lnuplus.widget.TimetableWidget

object WidgetUpdater {
    /**
     * Asks both home-screen widgets to reload their data and redraw. The intents name their
     * receiver, so the widgets need no intent filter for the action.
     */
    fun update(context: Context) {
        // Each widget gets its own intent because setClass names a single receiver. Both intents
        // carry the same action string.
        context.sendBroadcast(Intent("com.peldevia.lnuplus.REFRESH").setClass(context, DayWidget::class.java))
        context.sendBroadcast(Intent("com.peldevia.lnuplus.REFRESH").setClass(context, TimetableWidget::class.java))
    }
}
