/*
 * Shows a preview timetable, built from a hardcoded lesson list, on a settings screen for the
 * home-screen widget, with a WidgetSettingsFragment hosted beside it to edit the style. onCreate
 * sets the layout and gets the view model, then builds the preview and the fragment, then draws
 * the background, because updateBackground reads the lateinit viewModel. The style object held in
 * WidgetData is shared by the first preview and by the fragment's refresh callback, which redraws
 * the preview whenever the fragment calls it. Leaving the screen asks WidgetUpdater to refresh the
 * real widget.
 */
package com.peldevia.lnuplus.ui.activity

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import app.callback.RefreshCallback
import app.common.core.util.ImageHelper
import app.crypto.BitmapBlur
import app.crypto.StatusBarUtils
import app.crypto.WidgetUpdater
import app.lesson.dialog.WidgetSettingsFragment
import app.viewmodel.LessonStyleViewModel
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.base.BaseActivity
import com.peldevia.lnuplus.model.LessonBean
import com.peldevia.lnuplus.model.WidgetData
import com.peldevia.lnuplus.view.LessonLayout

class WidgetSettingActivity: BaseActivity(){

    // 数据
    private lateinit var lessonList: ArrayList<LessonBean>
    // view model，背景图模糊度需要
    private lateinit var viewModel: LessonStyleViewModel

    /**
     * 初始化课表
     */
    private fun setupTimetable(){
        // Seven hardcoded sample lessons fill the preview, so it looks the same whatever timetable
        // the user has; the list is kept in lessonList so the refresh callback can bind it again.
        val list = ArrayList<LessonBean>()
        list.add(LessonBean("1", "测试课程1", 1, 1, 1, "教室", "老师", "0", arrayListOf(1)))
        list.add(LessonBean("2", "测试课程2", 2, 1, 1, "教室", "老师", "0", arrayListOf(2)))
        list.add(LessonBean("3", "测试课程3", 3, 1, 2, "教室", "老师", "0", arrayListOf(1)))
        list.add(LessonBean("4", "测试课程4", 4, 1, 2, "教室", "老师", "0", arrayListOf(2)))
        list.add(LessonBean("5", "测试课程5", 5, 1, 2, "教室", "老师", "0", arrayListOf(1)))
        list.add(LessonBean("6", "测试课程6", 6, 1, 1, "教室", "老师", "0", arrayListOf(2)))
        list.add(LessonBean("7", "测试课程7", 7, 1, 1, "教室", "老师", "0", arrayListOf(1)))
        lessonList = list
        //加载小部件数据
        WidgetData.loadPreferences(this)
        // WidgetData.loadPreferences above must run before any widgetStyle!! access here or in
        // onRefresh, or a null style throws. Only theme 1 sets the date and weekday text color, by
        // the night flag; a null or any other theme keeps the loaded color.
        val bgId = getTimetableTheme()
        if(bgId != null){
            when(bgId){
                1-> {
                    if (getSharedPreferences("com.peldevia.lnuplus_preferences", MODE_PRIVATE).getBoolean("night", false)) {
                        WidgetData.widgetStyle!!.dateAndTimeTextColor = "#ffffff"//深色主题日期和星期文字是白色
                    }else {
                        WidgetData.widgetStyle!!.dateAndTimeTextColor = "#000000"
                    }
                } //默认背景
            }
        }
        //设置课表背景
        findViewById<LessonLayout>(R.id.setting_timetable_view)
            .setBackgroundColor(Color.parseColor(getSharedPreferences("com.peldevia.lnuplus_preferences", MODE_PRIVATE).getString("widget_background","#00000000")))
        //显示课表
        findViewById<LessonLayout>(R.id.setting_timetable_view).bind(lessonList,
            WidgetData.widgetStyle!!, 1, 1,
            supportFragmentManager,true,null,null)
    }

    /**
     * 更新设置背景
     */
    private fun updateBackground(){
        // Theme 1 picks one of two drawables by the night flag, and theme 2 blurs the bundled
        // bg_default bitmap here. Themes 3 and 4 hand loading and blurring to ImageHelper, and any
        // other value leaves the ImageView unchanged.
        when(getTimetableTheme()){
            1->{
                //开启了深色模式
                if (getSharedPreferences("com.peldevia.lnuplus_preferences", MODE_PRIVATE).getBoolean("night", false)){
                    findViewById<ImageView>(R.id.setting_background).setImageDrawable(
                        this@WidgetSettingActivity.resources.getDrawable(R.drawable.msa_vertical)
                    )
                }else {
                    findViewById<ImageView>(R.id.setting_background).setImageDrawable(
                        this@WidgetSettingActivity.resources.getDrawable(R.drawable.msa_horizontal)
                    )
                }
            } //默认背景
            2-> {
                val originalBitmap = BitmapFactory.decodeResource(this@WidgetSettingActivity.resources,R.drawable.bg_default)
                // Maps the view model's blur setting onto the scale passed to BitmapBlur: a
                // setting of 40 gives 40 / 100.0 * 25 = 10f, and 100 gives 25f.
                val blur = (viewModel.getBackgroundBlur() / 100.0 * 25).toFloat()
                val blurredBitmap = BitmapBlur.blur(
                    this@WidgetSettingActivity,
                    originalBitmap,
                    blur
                )
                findViewById<ImageView>(R.id.setting_background).setImageBitmap(
                    blurredBitmap
                )
            }  //内置模糊
            3-> ImageHelper.loadDailyImage(this@WidgetSettingActivity,
                    findViewById<ImageView>(R.id.setting_background), true,
                    viewModel.getBackgroundBlur())//壁纸
            4-> ImageHelper.loadCustomImage(this@WidgetSettingActivity,
                    findViewById<ImageView>(R.id.setting_background), viewModel.getBackgroundBlur()) //自定义
        }
    }

    /**
     * 显示课表设置界面
     */
    private fun showTimetableFragment(){

        // Runs before the fragment is attached, so lessonList and WidgetData.widgetStyle are set
        // before any onRefresh call binds them.
        setupTimetable()

        setTitle("小部件设置")

        val fragment = WidgetSettingsFragment()
        fragment.setCallback(object: RefreshCallback {
            // Repeats the background and bind steps of setupTimetable without reloading
            // preferences or the theme text color. The background color is reread from preferences
            // each time, and a stored value Color.parseColor cannot read makes it throw.
            override fun onRefresh() {
                //设置课表背景
                findViewById<LessonLayout>(R.id.setting_timetable_view)
                    .setBackgroundColor(Color.parseColor(getSharedPreferences("com.peldevia.lnuplus_preferences", MODE_PRIVATE).getString("widget_background","#00000000")))
                //显示课表
                findViewById<LessonLayout>(R.id.setting_timetable_view).bind(lessonList,
                    WidgetData.widgetStyle!!, 1, 1,
                    supportFragmentManager,true,null,null)
            }

        })
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.widget_container, fragment)
        transaction.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_widget_setting)

        // Must be assigned before updateBackground, which reads this lateinit field for themes 2
        // to 4.
        viewModel = ViewModelProvider(this).get(LessonStyleViewModel::class.java)

        StatusBarUtils.setStatusBarColor(this,color)

        showTimetableFragment()

        updateBackground()

    }

    override fun onPause() {
        super.onPause()
        // Pushes the settings to the actual widget each time the screen is paused, not only when
        // it is finished.
        WidgetUpdater.update(applicationContext)
    }


}
