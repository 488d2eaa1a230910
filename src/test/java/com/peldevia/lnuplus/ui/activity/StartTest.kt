/*
 * Follows the start-up path from SplashActivity, which either opens WelcomeActivity on a first
 * start or loads the stored lessons and opens MainActivity. If a stored lesson cannot be
 * converted, it stays open with an error dialog instead. The first_start preference picks the
 * path, and each test begins with a fresh database and a null InitData.lessonList. startSplash
 * idles the main looper so that the splash's posted work runs before anything is checked.
 */
package com.peldevia.lnuplus.ui.activity

import android.content.Context
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import app.view.ids.ViewIds
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.model.InitData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestData.freshDatabase()
        InitData.lessonList = null
    }

    private fun startSplash(): SplashActivity {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        val splash = controller.get()
        // A finished splash is driven through pause, stop and destroy to complete its lifecycle. A
        // splash that stays open, as in the format-error case, is left running so its dialog can
        // be inspected.
        if (splash.isFinishing) controller.pause().stop().destroy()
        return splash
    }

    @Test
    fun firstStartShowsWelcomePagesThenMain() {
        // No first_start value is stored, so the splash goes to the welcome pages.
        val next = shadowOf(startSplash()).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, next.component!!.className)

        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, next).setup().get()
        val pager = welcome.findViewById<ViewPager>(ViewIds.welcome_viewPager)
        assertEquals(4, pager.adapter!!.count)
        // Jumps to the last of the four pages without animation, where button_start is clicked.
        pager.setCurrentItem(3, false)
        ShadowLooper.idleMainLooper()
        welcome.findViewById<android.view.View>(R.id.button_start).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertTrue(welcome.isFinishing)
        val prefs = app.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
        // Pressing start records first_start as false and stores weeks_count as 30.
        assertFalse(prefs.getBoolean("first_start", true))
        assertEquals(30, prefs.getInt("weeks_count", 0))
    }

    @Test
    fun nextStartOpensMainWithStoredLessonsInTheTimetable() {
        app.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
            .edit().putBoolean("first_start", false).commit()
        val dao = TestData.freshDatabase().timetableDao()
        // Two lessons on days 1 and 3; lesson() takes an id, name, day, first section and last
        // section.
        dao.insertLessons(TestData.lesson("1", "高等数学", 1, 1, 2), TestData.lesson("2", "大学物理", 3, 3, 4))

        val next = shadowOf(startSplash()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNavigationView)
            .selectedItemId = R.id.main_table
        ShadowLooper.idleMainLooper()
        assertEquals(1, main.findViewById<ViewPager>(R.id.main_viewPager).currentItem)
        val texts = TestData.texts(main.findViewById(ViewIds.viewpager_timetable)).joinToString()
        assertTrue(texts, texts.contains("高等数学"))
        assertTrue(texts, texts.contains("大学物理"))
    }

    @Test
    fun lessonThatFailsToConvertShowsTheFormatErrorAndStays() {
        // The sixth argument gives the weeks in words rather than as numbers, which the conversion
        // rejects.
        TestData.freshDatabase().timetableDao().insertLessons(TestData.lesson("1", "体育", 2, 1, 2, "第一周"))

        val splash = startSplash()
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(splash.isFinishing)
        // single() requires exactly one DialogFragment, whose message begins with the format-error
        // tip; more text may follow it.
        val dialog = splash.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        val message = dialog.dialog!!.findViewById<android.widget.TextView>(android.R.id.message).text
        assertTrue(message.toString(), message.startsWith(app.getString(R.string.format_error_tip)))
    }
}
