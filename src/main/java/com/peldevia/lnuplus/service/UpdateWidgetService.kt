package com.peldevia.lnuplus.service

import android.content.Intent
import android.widget.RemoteViewsService
import com.peldevia.lnuplus.model.WidgetData

/**
 * Feeds TimetableWidget's list: the week grid as the one bitmap WidgetData.drawLessonGrid made.
 */
class UpdateWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return BitmapRowFactory(applicationContext, { WidgetData.lessonBitmap }) {
            WidgetData.loadPreferences(applicationContext)
            WidgetData.drawLessonGrid(applicationContext)
        }
    }
}
