/*
 * Fills a widget whose list rows come from UpdateWidgetService after WidgetData builds its lesson
 * grid. onUpdate and the refresh branch of onReceive load WidgetData, draw the grid, then call
 * updateWidget per id, which fills and colours the date and week header, wires the refresh icon
 * and row clicks, asks the list to reload and pushes the views. Instance ids are kept in the
 * "widget_id" preferences, written in onUpdate and removed in onDeleted.
 */
package com.peldevia.lnuplus.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.widget.RemoteViews
import com.peldevia.lnuplus.R
import app.crypto.CourseWeek
import com.peldevia.lnuplus.model.WidgetData
import com.peldevia.lnuplus.service.UpdateWidgetService
import com.peldevia.lnuplus.ui.activity.SplashActivity
import es.dmoral.toasty.Toasty

class TimetableWidget : AppWidgetProvider() {
    /**
     * Both lateinit fields are assigned at the top of each callback before use; reading them
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var widgetId: SharedPreferences
    lateinit var edit: SharedPreferences.Editor

    private val refreshAction = "com.peldevia.lnuplus.REFRESH"
    /**
     * WidgetData.widgetStyle must be loaded first, as both callers do, since the !! calls below
     * throw on null.
     */
    fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        thisWidget: ComponentName,
        remoteViews: RemoteViews
    ) {
        remoteViews.setTextViewText(
            R.id.today_date,
            "${CourseWeek.month}月${CourseWeek.dayOfMonth}日 周${CourseWeek.toChineseDigit(CourseWeek.dayOfWeek)}"
        )
        // parseColor takes a string such as "#FF000000" and throws IllegalArgumentException on an
        // unknown format, so a bad stored colour stops the whole update.
        remoteViews.setTextColor(
            R.id.today_date,
            Color.parseColor(WidgetData.widgetStyle?.dateAndTimeTextColor)
        )
        // Week label "第N周", with N from getRemainingWeeks on the configured start month and day.
        remoteViews.setTextViewText(
            R.id.today_week,
            "第" + CourseWeek.getRemainingWeeks(
                WidgetData.widgetStyle!!.startMonth,
                WidgetData.widgetStyle!!.startDay
            )
                .toString()
                    + '周'
        )
        remoteViews.setTextColor(
            R.id.today_week,
            Color.parseColor(WidgetData.widgetStyle?.dateAndTimeTextColor)
        )

        // Here we set up the intent which points to the service which will
        // provide the views for this collection.
        val refreshIntent = Intent(context, UpdateWidgetService::class.java)
        println(refreshIntent)
        // Explicit broadcast to this class, picked up by the refreshAction branch of onReceive.
        val refreshWidget = Intent(context, TimetableWidget::class.java).setAction(refreshAction)
        // Request code 0 as in DayWidget; the two stay apart because their components differ.
        // Android 12 and later need the mutability stated; the list's click template below is
        // mutable so that each row's fill-in intent can complete it.
        val refreshPendingIntent = PendingIntent.getBroadcast(context, 0, refreshWidget, PendingIntent.FLAG_IMMUTABLE)
        remoteViews.setOnClickPendingIntent(R.id.widget_icon, refreshPendingIntent)
        remoteViews.setRemoteAdapter(R.id.lesson_list_view, refreshIntent)
        val clickIntent = Intent(context, SplashActivity::class.java)
        val pendingIntent =
            PendingIntent.getActivity(context, 16, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE)
        remoteViews.setPendingIntentTemplate(R.id.lesson_list_view, pendingIntent)
        println("--------" + AppWidgetManager.getInstance(context) + "----------")
        // The list reload for this id is requested before the views are pushed.
        AppWidgetManager.getInstance(context)
            .notifyAppWidgetViewDataChanged(appWidgetId, R.id.lesson_list_view)

        // Instruct the widget manager to update the widget
        AppWidgetManager.getInstance(context).updateAppWidget(thisWidget, remoteViews)
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        widgetId = context!!.getSharedPreferences("widget_id", Context.MODE_PRIVATE)
        edit = widgetId.edit()
        //widget被删除时，把id从sp中清除
        appWidgetIds?.forEach {
            // Keys are the ids as strings, matching what onUpdate writes; apply below saves the
            // removals asynchronously.
            if (widgetId.contains("$it")) {
                edit.remove("$it")
            }
        }
        edit.apply()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // super runs first so the standard widget broadcasts still reach onUpdate and onDeleted.
        super.onReceive(context, intent)
        if (intent?.action == refreshAction) {
            widgetId = context!!.getSharedPreferences("widget_id", Context.MODE_PRIVATE)
            WidgetData.loadPreferences(context)
            WidgetData.drawLessonGrid(context)
            println(WidgetData.lessonList)
            // Each stored entry is redrawn with its value cast to Int; the file is shared with
            // DayWidget, so its ids are in this map too.
            widgetId.all.forEach {
                //获取widget id
                val appWidgetId = it.value as Int
                val widgetManager = AppWidgetManager.getInstance(context)
                val thisWidget =
                    ComponentName(context, TimetableWidget::class.java)
                val remoteViews = RemoteViews(context.packageName, R.layout.day_row_widget)
                //刷新
                updateWidget(context, widgetManager, appWidgetId, thisWidget, remoteViews)
            }
            Toasty.info(context, "可能刷新了，我也没有证据").show()
        }
    }


    override fun onUpdate(
        context: Context?, appWidgetManager: AppWidgetManager?,
        appWidgetIds: IntArray?
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        // Perform this loop procedure for each App Widget that belongs to this provider
        widgetId = context!!.getSharedPreferences("widget_id", Context.MODE_PRIVATE)
        edit = widgetId.edit()

        WidgetData.loadPreferences(context)
        WidgetData.drawLessonGrid(context)
        val thisWidget =
            ComponentName(context, TimetableWidget::class.java)
        val remoteViews = RemoteViews(context.packageName, R.layout.day_row_widget)
        // One RemoteViews object serves every id in this batch; each id is recorded so later
        // refresh broadcasts can reach it, and apply after the loop writes them together.
        appWidgetIds?.forEach { appWidgetId ->
            //记录widget id
            edit.putInt("$appWidgetId", appWidgetId)
            //刷新
            updateWidget(context, appWidgetManager, appWidgetId, thisWidget, remoteViews)
        }
        edit.apply()
    }
}
