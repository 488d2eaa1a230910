/*
 * Robolectric tests of the timetable theme screen, the picture behind the timetable and the
 * service that loads the daily picture. ThemeScreens holds the shared steps. startMain goes
 * through the splash screen to MainActivity. onThemeScreen walks from the app menu through the app
 * settings to the theme screen, runs the test's actions there, then finishes each screen and hands
 * results back innermost first. The tests check the stored timetable_theme value and the
 * background's top-left pixel. The blur test swaps in a shadow for ScriptIntrinsicBlur that
 * records the radius passed to setRadius.
 */
package com.peldevia.lnuplus.ui.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.MediaStore
import android.renderscript.ScriptIntrinsicBlur
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.viewpager.widget.ViewPager
import app.callback.DoneCallback
import app.common.core.util.ImageHelper
import app.view.ids.ViewIds
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.service.LoadBackgroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Issue 9: the theme screen, the timetable's background and the daily picture. */
abstract class ThemeScreens {
    protected val app = RuntimeEnvironment.getApplication()
    protected val prefs = app.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
    protected lateinit var main: MainActivity

    @Before
    fun setUp() {
        // Only a fresh database here; the theme tests need no lessons.
        TestData.freshDatabase()
        InitData.lessonList = null
        prefs.edit().putBoolean("first_start", false).commit()
    }

    /** Starts the app (a later start): MainActivity under the timetable's background. */
    protected fun startMain() {
        // Building the splash screen and idling lets it start MainActivity; the intent it started
        // is then used to build MainActivity, as on a real launch.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    protected fun background() = main.findViewById<ImageView>(R.id.background).drawable

    /**
     * Throws a ClassCastException when the background is not a bitmap, for example after the solid
     * colour theme.
     */
    protected fun pixel() = (background() as BitmapDrawable).bitmap.getPixel(0, 0)

    /**
     * Opens the theme screen as the app does (the today tab's menu → the app settings → 课表主题),
     * lets [use] act on it, leaves it and hands the results back along the way.
     */
    protected fun onThemeScreen(use: (TimetableThemeActivity) -> Unit) {
        // Performs the menu's app-settings action as a tap would, which starts AppSettingActivity
        // for a result.
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_appsetting, 0)
        val toSettings = shadowOf(main).nextStartedActivityForResult.intent
        val settings = Robolectric.buildActivity(AppSettingActivity::class.java, toSettings).setup().get()
        (settings.supportFragmentManager.findFragmentById(R.id.app_setting_view) as PreferenceFragmentCompat)
            .findPreference<Preference>("to_timetable_theme")!!.performClick()
        val intent = shadowOf(settings).nextStartedActivityForResult.intent
        val controller = Robolectric.buildActivity(TimetableThemeActivity::class.java, intent).setup()
        use(controller.get())
        // Finish comes before pause so the result code is set by the time it is read.
        controller.get().finish()
        controller.pause()
        // Results are handed back from the theme screen to the settings, then from the settings to
        // MainActivity, which then reloads its background.
        shadowOf(settings).receiveResult(intent, shadowOf(controller.get()).resultCode, null)
        settings.finish()
        shadowOf(main).receiveResult(toSettings, shadowOf(settings).resultCode, null)
        // The reload posted by MainActivity's result must run before the caller checks the
        // background.
        ShadowLooper.idleMainLooper()
    }

    protected fun tapPage(theme: TimetableThemeActivity, page: Int) {
        val pager = theme.findViewById<ViewPager>(ViewIds.ultra_viewpager)
        // No smooth scroll, so the page is current at once; idling then lets the pager lay out its
        // pages.
        pager.setCurrentItem(page, false)
        ShadowLooper.idleMainLooper()
        // Page indexes follow this name list. The stored theme is one more than the page: page 0
        // gives 1, page 1 gives 2 and page 3 gives 4.
        val name = listOf("纯色", "默认背景", "每日一图", "自定义")[page]
        (0 until pager.childCount).map { pager.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text_theme_name).text == name }.performClick()
    }
}

/**
 * NATIVE graphics give bitmaps real pixels, so getPixel and compress work on actual image data.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TimetableThemeTest : ThemeScreens() {

    @Test
    fun eachThemeChosenOnTheThemeScreenChangesTheTimetableBackground() {
        startMain()
        onThemeScreen { tapPage(it, 0) }
        assertEquals(1, prefs.getInt("timetable_theme", 0))
        // The solid colour theme shows the colour resource itself as a ColorDrawable.
        assertEquals(app.getColor(R.color.backgroundColor_randerview_main_viewpager), (background() as ColorDrawable).color)

        onThemeScreen { tapPage(it, 1) }
        // The expected pixel is read from the bundled default picture, so the check does not
        // depend on its colour.
        val picture = BitmapFactory.decodeResource(app.resources, R.drawable.raw_default).getPixel(0, 0)
        assertEquals(listOf(2, picture), listOf(prefs.getInt("timetable_theme", 0), pixel()))

        onThemeScreen { theme ->
            tapPage(theme, 3)
            ShadowLooper.idleMainLooper()
            ((theme.supportFragmentManager.findFragmentByTag("load_warn") as DialogFragment).dialog as AlertDialog)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            // The confirmed warning starts an ACTION_GET_CONTENT picker with request code 4.
            val pick = shadowOf(theme).nextStartedActivityForResult
            assertEquals(listOf(Intent.ACTION_GET_CONTENT, 4), listOf(pick.intent.action, pick.requestCode))
            val picked = Intent().setData(Uri.parse("content://media/external/images/media/7"))
            // On a device with no crop app the screen says so and stays
            shadowOf(app).checkActivities(true)
            shadowOf(theme).receiveResult(pick.intent, Activity.RESULT_OK, picked)
            shadowOf(app).checkActivities(false)
            assertEquals("没有可以裁剪图片的应用", ShadowToast.getTextOfLatestToast())
            // The same pick delivered again, with checking off, now starts the crop request.
            shadowOf(theme).receiveResult(pick.intent, Activity.RESULT_OK, picked)
            val crop = shadowOf(theme).nextStartedActivityForResult
            // The crop asks for a 9:16 aspect ratio under request code 10, and grants read access
            // to the picked picture.
            assertEquals(listOf(9, 16, 10, Intent.FLAG_GRANT_READ_URI_PERMISSION), listOf(crop.intent.getIntExtra("aspectX", 0),
                crop.intent.getIntExtra("aspectY", 0), crop.requestCode, crop.intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION))
            // The crop app writes the cropped picture into the file it is given
            val out = File(crop.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!)
            // A 9 by 16 bitmap filled with one colour, so any pixel read later must equal
            // 0xff884422.
            val custom = Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff884422.toInt()) }
            // PNG is lossless, so the colour survives the write to the file.
            out.outputStream().use { custom.compress(Bitmap.CompressFormat.PNG, 100, it) }
            shadowOf(theme).receiveResult(crop.intent, Activity.RESULT_OK, null)
        }
        // The custom theme is stored as 4, and the background shows the cropped file's colour.
        assertEquals(listOf(4, 0xff884422.toInt()), listOf(prefs.getInt("timetable_theme", 0), pixel()))

        startMain()
        // A new start loads the saved picture again, not just the one in memory.
        assertEquals(0xff884422.toInt(), pixel())
    }

    @Test
    fun theDailyPictureFromTheStandInShowsAtTheAppsStart() {
        // Started before the app so it is running when the service loads.
        standin.StandInServer.start()
        // Robolectric binds no real service: the app's bindService is handed this one's binder
        val service = Robolectric.buildService(LoadBackgroundService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, LoadBackgroundService::class.java), service.onBind(Intent()))
        startMain()
        // The load is asynchronous, so the test waits until the background becomes a bitmap of the
        // expected colour.
        TestData.waitFor { (background() as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == 0xff3366cc.toInt() }
        assertEquals(0xff3366cc.toInt(), pixel())
        assertTrue(ImageHelper.dailyImageFile(app).exists())
        // After storing the picture, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun anImageListItCannotReadStopsTheServiceWithoutAPicture() {
        standin.StandInServer.start()
        val data = File.createTempFile("standin", ".json")
        // An empty image list gives the service nothing to download.
        data.writeText("""{"bing": {"images": [], "color": "#000000"}}""")
        val dataFile = standin.StandInServer.dataFile
        // The server's data file is swapped for this test, and the finally block puts it back so
        // later tests see the original.
        standin.StandInServer.dataFile = data.path
        try {
            val service = Robolectric.buildService(LoadBackgroundService::class.java).create().get()
            var done = false
            // done stays false unless the service reports a finished load.
            service.startBackgroundLoad(object : DoneCallback {
                override fun onDone() {
                    done = true
                }
            })
            TestData.waitFor { shadowOf(service).isStoppedBySelf }
            assertTrue(shadowOf(service).isStoppedBySelf)
            // The service stops itself without a callback and without writing the daily picture
            // file.
            assertFalse(done || ImageHelper.dailyImageFile(app).exists())
        } finally {
            standin.StandInServer.dataFile = dataFile
        }
    }
}

/**
 * Robolectric stubs RenderScript's native side, so BitmapBlur runs but leaves the pixels as they
 * are; the radius it hands to ScriptIntrinsicBlur is what can be checked here.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [TimetableThemeBlurTest.ShadowBlur::class])
class TimetableThemeBlurTest : ThemeScreens() {
    @Implements(ScriptIntrinsicBlur::class)
    class ShadowBlur {
        @Implementation
        fun setRadius(radius: Float) {
            ShadowBlur.radius = radius
        }

        companion object {
            /**
             * In the companion so the test can read the radius without a reference to the shadow
             * instance.
             */
            var radius = 0f
        }
    }

    @Test
    fun theBlurBarBlursThePictureBehindTheTimetable() {
        // Reset so a value recorded by an earlier test in this class cannot pass the assertions.
        ShadowBlur.radius = 0f
        // Theme 2 is the default picture, which is a bitmap the blur can act on.
        prefs.edit().putInt("timetable_theme", 2).commit()
        startMain()
        // At start, with no blur stored, setRadius was not called with any value other than 0.
        assertEquals(0f, ShadowBlur.radius)
        // Moving the blur bar to 60 stores 60 and redraws the background with radius 15.
        onThemeScreen { it.findViewById<SeekBar>(ViewIds.seekBar_mohu).progress = 60 }
        assertEquals(60, prefs.getInt("background_mohu", 0))
        assertEquals(15f, ShadowBlur.radius)
    }
}
