/*
 * Shows a preview timetable built from seven fixed sample lessons next to a settings fragment, and
 * paints the preview's background to match the stored timetable theme. onCreate gets the
 * LessonStyleViewModel before initView runs, because the fallback in loadLessons and the blur
 * values in applyBackground both read it. The preview is first bound with InitData.lessonStyle; if
 * that throws, the style is instead taken once from the view model's LiveData. Each refresh from
 * the settings fragment rebinds the same sample list, and leaving through the toolbar or the back
 * key returns result code 8.
 */
package com.peldevia.lnuplus.ui.activity

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.view.ids.ViewIds
import app.callback.RefreshCallback
import app.lesson.dialog.TimetableSettingsFragment
import app.crypto.BitmapBlur
import app.common.core.util.ImageHelper
import app.crypto.StatusBarUtils
import app.crypto.WidgetUpdater
import app.viewmodel.LessonStyleViewModel
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.base.BaseActivity
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.LessonBean
import com.peldevia.lnuplus.model.LessonStyle
import com.peldevia.lnuplus.view.LessonLayout

class TimetableSettingActivity : BaseActivity() {

    /**
     * Sample lessons shared by the first bind, the LiveData fallback and the refresh callback;
     * loadLessons fills it, so it must run before any of them.
     */
    private lateinit var lessonList: ArrayList<LessonBean>
    private lateinit var viewModel: LessonStyleViewModel

    private fun loadLessons() {
        // A new list is made on each call, so calling again replaces the earlier entries rather
        // than adding to them.
        lessonList = ArrayList()
        lessonList.add(LessonBean("1", "测试课程1", 1, 1, 1, "教室", "老师", "0", arrayListOf(1)))
        lessonList.add(LessonBean("2", "测试课程2", 2, 1, 1, "教室", "老师", "0", arrayListOf(2)))
        lessonList.add(LessonBean("3", "测试课程3", 3, 1, 2, "教室", "老师", "0", arrayListOf(1)))
        lessonList.add(LessonBean("4", "测试课程4", 4, 1, 2, "教室", "老师", "0", arrayListOf(2)))
        lessonList.add(LessonBean("5", "测试课程5", 5, 1, 2, "教室", "老师", "0", arrayListOf(1)))
        lessonList.add(LessonBean("6", "测试课程6", 6, 1, 1, "教室", "老师", "0", arrayListOf(2)))
        lessonList.add(LessonBean("7", "测试课程7", 7, 1, 1, "教室", "老师", "0", arrayListOf(1)))

        try {
            // The first try uses the shared InitData.lessonStyle; any exception from finding the
            // view or from bind sends control to the catch block below.
            val lessonLayout = findViewById<LessonLayout>(ViewIds.setting_timetable_view)
            lessonLayout.bind(
                lessonList,
                InitData.lessonStyle,
                1,
                1,
                supportFragmentManager,
                true,
                null,
                null
            )
        } catch (e: Exception) {
            // Style not yet available: wait for the view model to deliver it once
            viewModel.getLessonStyleLiveData().observe(this, Observer { lessonStyle ->
                val timetableTheme = getTimetableTheme()
                // Only theme 1 changes the text color; for every other theme, and for a null
                // theme, the delivered style's colors are used unchanged.
                if (timetableTheme != null && timetableTheme == 1) {
                    // The night flag is read straight from the same preferences file that
                    // TimetableThemeActivity writes to; when the key is missing it defaults to
                    // false, giving black text.
                    if (getSharedPreferences("com.peldevia.lnuplus_preferences", MODE_PRIVATE)
                            .getBoolean("night", false)
                    ) {
                        lessonStyle.dateAndTimeTextColor = "#FFFFFF"
                    } else {
                        lessonStyle.dateAndTimeTextColor = "#000000"
                    }
                }
                val lessonLayout = findViewById<LessonLayout>(ViewIds.setting_timetable_view)
                lessonLayout.bind(
                    lessonList,
                    lessonStyle,
                    1,
                    1,
                    supportFragmentManager,
                    true,
                    null,
                    null
                )
                // Removing this activity's observers after the first delivery makes the fallback
                // bind happen only once, so later emissions do not rebind the preview.
                viewModel.getLessonStyleLiveData().removeObservers(this)
            })
        }
    }

    /**
     * 应用背景
     */
    private fun applyBackground() {
        // Themes 1 to 4 each set the background differently; a null or any other value leaves the
        // ImageView as the layout defines it.
        val timetableTheme = getTimetableTheme()
        if (timetableTheme != null) {
            when (timetableTheme) {
                // Theme 1 uses a plain color resource, picked by the inherited isNight flag.
                1 -> if (isNight) {
                    findViewById<ImageView>(ViewIds.setting_background)
                        .setImageDrawable(
                            resources.getDrawable(
                                R.color.backgroundColorNightOf_randerview_main_viewpager
                            )
                        )
                } else {
                    findViewById<ImageView>(ViewIds.setting_background)
                        .setImageDrawable(
                            resources.getDrawable(
                                R.color.backgroundColor_randerview_main_viewpager
                            )
                        )
                }
                2 -> {
                    // Theme 2 blurs the bundled image, scaling the blur percentage to a radius
                    // from 0 to 25: for example 40 gives 25 × 0.4 = 10.0, and 100 gives 25.0.
                    val originalBitmap =
                        BitmapFactory.decodeResource(resources, R.drawable.raw_default)//从本地获取图片
                    findViewById<ImageView>(ViewIds.setting_background)
                        .setImageBitmap(
                            BitmapBlur.blur(
                                this,
                                originalBitmap,
                                (25 * (viewModel.getBackgroundBlur() / 100.0)).toFloat()
                            )
                        )
                }
                3 -> {
                    // Themes 3 and 4 pass the view and the raw blur percentage to ImageHelper,
                    // which does its own loading and blurring.
                    ImageHelper.loadDailyImage(
                        this,
                        findViewById(ViewIds.setting_background),
                        true,
                        viewModel.getBackgroundBlur()
                    )
                }
                4 -> {
                    val imageView = findViewById<ImageView>(ViewIds.setting_background)
                    ImageHelper.loadCustomImage(
                        this,
                        imageView,
                        viewModel.getBackgroundBlur()
                    )
                }
            }
        }

    }

    private fun initView() {
        // loadLessons must run first so lessonList is set before the refresh callback can use it.
        loadLessons()
        title = "课表设置"
        val settingsFragment = TimetableSettingsFragment()
        settingsFragment.setListener(object : RefreshCallback {
            override fun onRefresh() {
                // The refresh reads InitData.lessonStyle at the moment it is called, so the
                // preview shows whatever that shared style holds then.
                findViewById<LessonLayout>(ViewIds.setting_timetable_view).bind(
                    lessonList,
                    InitData.lessonStyle,
                    1,
                    1,
                    supportFragmentManager,
                    true,
                    null,
                    null
                )
            }
        })
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.settings_container, settingsFragment)
        transaction.commit()

        getToolbar()?.setNavigationOnClickListener(View.OnClickListener {
            // Result code 8 is set both here and in onKeyDown, so the caller gets the same result
            // whichever way the user leaves.
            setResult(8)
            finish()
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timetable_setting)
        // Created before initView because the catch path in loadLessons observes this view model.
        viewModel = ViewModelProvider(this).get(LessonStyleViewModel::class.java)
        StatusBarUtils.setStatusBarColor(this, color)
        initView()
        applyBackground()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event?.action == KeyEvent.ACTION_DOWN) {
                setResult(8)
                finish()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // Widgets are refreshed each time this screen pauses, so the caller need not trigger it.
        WidgetUpdater.update(applicationContext)
    }
}
