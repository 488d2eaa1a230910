/*
 * Draws a one-day lesson list widget and records its instance ids so they can be redrawn on
 * demand. onUpdate and the refresh branch of onReceive load WidgetData, build the day list, then
 * call updateWidget per id, which fills the header, wires the refresh icon and row clicks, and
 * binds the list to UpdateDayWidgetService. Ids live in the "widget_id" preferences, added in
 * onUpdate and removed in onDeleted.
 */
package com.peldevia.lnuplus.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.RemoteViews
import com.peldevia.lnuplus.R
import app.crypto.CourseWeek
import com.peldevia.lnuplus.model.WidgetData
import com.peldevia.lnuplus.service.UpdateDayWidgetService
import com.peldevia.lnuplus.ui.activity.SplashActivity
import es.dmoral.toasty.Toasty

class DayWidget : AppWidgetProvider() {
    /**
     * Both lateinit fields are assigned at the top of each callback before use; reading them
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var widgetId: SharedPreferences
    lateinit var edit: SharedPreferences.Editor
    /**
     * TimetableWidget uses the same action string, but each refresh intent names its own provider
     * class, so each provider gets only its own refresh.
     */
    private val refreshAction = "com.peldevia.lnuplus.REFRESH"


    /**
     * WidgetData.widgetStyle must already be loaded, as both callers do through loadPreferences,
     * or the !! below throws. The views pushed through thisWidget apply to every instance of this
     * provider, while the list reload targets only appWidgetId.
     */
    fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        thisWidget: ComponentName,
        remoteViews: RemoteViews,
        refreshIntent: Intent?
    ) {
        var date: String? =
            "${CourseWeek.month}月${CourseWeek.dayOfMonth}日 周${CourseWeek.toChineseDigit(CourseWeek.dayOfWeek)}"
        if (WidgetData.widgetStyle!!.nextDay) {
            // With the next-day option on, nextDayTime 20 appends the tomorrow note at hour 20 or
            // 21 but not at hour 19.
            if (WidgetData.widgetStyle!!.nextDayTime <= CourseWeek.hourOfDay)
                date = "${date} 以下是明天课程"
        }

        remoteViews.setTextViewText(R.id.today_date, date)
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
        val refreshWidget = Intent(context, DayWidget::class.java).setAction(refreshAction)
        // Request code 0 without FLAG_CANCEL_CURRENT means this PendingIntent is reused on every
        // update rather than rebuilt. Android 12 and later need its mutability stated.
        val refreshPendingIntent = PendingIntent.getBroadcast(context, 0, refreshWidget, PendingIntent.FLAG_IMMUTABLE)
        remoteViews.setOnClickPendingIntent(R.id.widget_icon, refreshPendingIntent)

        // Here we set up the intent which provides the views for this collection.
        remoteViews.setRemoteAdapter(R.id.lesson_list_view, refreshIntent)
        val clickIntent = Intent(context, SplashActivity::class.java)
        // Row fill-in intents are merged into this template, so it must be mutable;
        // FLAG_CANCEL_CURRENT replaces the previous one on each update.
        val pendingIntent =
            PendingIntent.getActivity(context, 1, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE)
        remoteViews.setPendingIntentTemplate(R.id.lesson_list_view, pendingIntent)
        // A null manager skips the view push, but the list reload below still runs.
        if (appWidgetManager != null) {
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(thisWidget, remoteViews)
        }
        // Asks the list's remote adapter to reload its rows for this instance.
        AppWidgetManager.getInstance(context)
            .notifyAppWidgetViewDataChanged(appWidgetId, R.id.lesson_list_view)

    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        widgetId = context!!.getSharedPreferences("widget_id", Context.MODE_PRIVATE)
        edit = widgetId.edit()
        //widget被删除时，把id从sp中清除
        appWidgetIds?.forEach {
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
            WidgetData.drawDayList(context)
            // Every stored entry is redrawn with its value read as Int; the file name is shared
            // with TimetableWidget, so its ids are in this map too.
            widgetId.all.forEach {
                val appWidgetId = it.value as Int
                println(appWidgetId)
                val widgetManager = AppWidgetManager.getInstance(context)
                val thisWidget =
                    ComponentName(context, DayWidget::class.java)
                val remoteViews = RemoteViews(context.packageName, R.layout.day_row_widget)
                //刷新
                updateWidget(
                    context,
                    widgetManager,
                    appWidgetId,
                    thisWidget,
                    remoteViews,
                    Intent(context, UpdateDayWidgetService::class.java)
                )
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
        WidgetData.drawDayList(context)
        val thisWidget =
            ComponentName(context, DayWidget::class.java)
        val remoteViews = RemoteViews(context.packageName, R.layout.day_row_widget)
        val refreshIntent = Intent(context, UpdateDayWidgetService::class.java)

        // The same RemoteViews and service intent serve every id; each id is stored so a later
        // refresh broadcast can find it, and apply after the loop writes them all at once.
        appWidgetIds?.forEach { appWidgetId ->
            //记录widget id
            edit.putInt("$appWidgetId", appWidgetId)
            //刷新
            updateWidget(
                context,
                appWidgetManager,
                appWidgetId,
                thisWidget,
                remoteViews,
                refreshIntent
            )
        }
        edit.apply()
    }
}
