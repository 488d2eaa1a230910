package com.peldevia.lnuplus.service

import android.content.Intent
import android.widget.RemoteViewsService
import com.peldevia.lnuplus.model.WidgetData

/**
 * Feeds DayWidget's list: today's lessons as the one bitmap WidgetData.drawDayList made.
 */
class UpdateDayWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return BitmapRowFactory(applicationContext, { WidgetData.dayBitmap }) {
            WidgetData.loadPreferences(applicationContext)
            WidgetData.drawDayList(applicationContext)
        }
    }
}
