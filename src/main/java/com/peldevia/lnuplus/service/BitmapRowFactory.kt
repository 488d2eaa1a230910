package com.peldevia.lnuplus.service

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.peldevia.lnuplus.R

/**
 * One list row showing a bitmap that WidgetData drew. The widget providers draw it before they
 * notify the list; `draw` redraws it only when the process was restarted and it is gone.
 */
class BitmapRowFactory(
    private val context: Context,
    private val bitmap: () -> Bitmap?,
    private val draw: () -> Unit
) : RemoteViewsService.RemoteViewsFactory {

    override fun onCreate() {}

    override fun onDataSetChanged() {
        if (bitmap() == null) {
            draw()
        }
    }

    override fun onDestroy() {}

    override fun getCount(): Int = if (bitmap() == null) 0 else 1

    override fun getViewAt(position: Int): RemoteViews {
        val row = RemoteViews(context.packageName, R.layout.widget_bitmap_row)
        row.setImageViewBitmap(R.id.iv_timetable, bitmap())
        // 空的填充intent，点击时打开widget的模板（SplashActivity）
        row.setOnClickFillInIntent(R.id.iv_timetable, Intent())
        return row
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = true
}
