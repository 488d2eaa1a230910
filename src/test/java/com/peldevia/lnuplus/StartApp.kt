/*
 * Walks the app's launch chain by starting each activity and then following the intent it starts,
 * until one starts nothing. Before that, start registers real binders for three bound services and
 * starts StandInServer, so network-backed screens such as the weather fill in. Each screen, and
 * each page of WelcomeActivity's pager, goes through show, which uses collect to gather the texts
 * that are actually visible and draws the window into a numbered PNG. The shot counter and the
 * output folder are shared across both runs.
 */
package com.peldevia.lnuplus

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.peldevia.lnuplus.service.LoadBackgroundService
import com.peldevia.lnuplus.service.LoadSchoolDateService
import com.peldevia.lnuplus.service.LoadWeatherService
import com.peldevia.lnuplus.ui.activity.SplashActivity
import com.peldevia.lnuplus.ui.activity.WelcomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream

/**
 * The app's start under Robolectric (README): the manifest's Application, then SplashActivity and
 * every activity it leads to, twice (first start, then the next start). Each screen's class and
 * visible texts are printed and a PNG of it is saved under target/screens. The stand-in server
 * (stubs/standin) answers the app's network calls.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * The folder is created when the test instance is built, before any PNG is written.
     */
    private val out = File("target/screens").apply { mkdirs() }
    /**
     * Counts shots across both runs, so file names sort in the order the screens appeared.
     */
    private var shot = 0

    @Test
    fun start() {
        standin.StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        // The host binds the manifest's bound services; Robolectric hands a bindService only the binders registered here.
        for (service in listOf(LoadWeatherService::class.java, LoadSchoolDateService::class.java, LoadBackgroundService::class.java)) {
            val intent = Intent(app, service)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component,
                Robolectric.buildService(service, intent).create().get().onBind(intent))
        }
        // Both runs share one Application and its preferences, so the second run sees whatever the
        // first run stored.
        for (run in 1..2) {
            println("== start $run")
            follow(Intent(app, SplashActivity::class.java))
        }
    }

    private fun follow(first: Intent) {
        var intent: Intent? = first
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val controller = Robolectric.buildActivity(type, intent).setup()
            val activity = controller.get()
            // Runs the work each activity posts on start before its texts are read.
            ShadowLooper.idleMainLooper()
            // The today page's weather comes from the stand-in through the bound LoadWeatherService.
            activity.findViewById<TextView>(R.id.wea_update)?.let { TestData.waitFor { it.text.toString() != "更新于 null" } }
            // The welcome pager is turned page by page, without animation, so each page gets its
            // own shot; button_start then leads on to the next activity.
            if (activity is WelcomeActivity) {
                val pager = activity.findViewById<ViewPager>(app.view.ids.ViewIds.welcome_viewPager)
                for (page in 0 until pager.adapter!!.count) {
                    pager.setCurrentItem(page, false)
                    ShadowLooper.idleMainLooper()
                    show(activity, "page $page")
                }
                activity.findViewById<View>(R.id.button_start).performClick()
            } else {
                show(activity, "")
            }
            // nextStartedActivity is null once the activity starts nothing, which ends the loop.
            intent = shadowOf(activity).nextStartedActivity
            // Only activities that finished themselves are destroyed; the rest stay alive like a
            // back stack.
            if (activity.isFinishing) controller.pause().stop().destroy()
        }
    }

    private fun show(activity: Activity, label: String) {
        val root = activity.window.decorView
        val texts = ArrayList<String>()
        collect(root, texts)
        println("${activity.javaClass.simpleName} $label: ${texts.joinToString(" | ")}")
        // Bitmap.createBitmap rejects zero width or height, so a window that was never laid out is
        // printed but not drawn.
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The counter is zero-padded to two digits: shot 3 of MainActivity gives
            // 03-MainActivity.png.
            val file = File(out, "%02d-%s.png".format(++shot, activity.javaClass.simpleName))
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun collect(view: View, texts: MutableList<String>) {
        // Unlike TestData.texts, this also skips views that are shown but lie wholly off screen,
        // since getGlobalVisibleRect returns false when no part is visible.
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }
}
