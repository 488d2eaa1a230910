/*
 * Builds the today tab from TodayViewModel and shared helpers. Views are wired once in
 * onViewCreated, and lessons and countdowns are rebuilt on every onResume. Weather reaches the
 * screen three ways: the stored copy at once, a bound LoadWeatherService once it connects, and the
 * refresh icon through a coroutine in a MainScope that is cancelled in onDestroy. Settings-like
 * entries start activities through open(), whose results go to the activity. Import and backup
 * entries start activities or the system file picker from the fragment with codes 40–44, and
 * onActivityResult dispatches on those codes to refresh the timetable or read and write files
 * through LessonFileManager.
 */
package app.ui.fragment

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import app.crypto.ColorHelper
import app.crypto.CourseWeek
import app.crypto.LessonFileManager
import app.crypto.WeeksParser
import app.shared.core.callback.WeatherCallBack
import app.ui.adapter.CountDownAdapter
import app.viewmodel.TodayViewModel
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.card.MaterialCardView
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.service.LoadWeatherService
import com.peldevia.lnuplus.ui.activity.AboutActivity
import com.peldevia.lnuplus.ui.activity.AppSettingActivity
import com.peldevia.lnuplus.ui.activity.CalenderActivity
import com.peldevia.lnuplus.ui.activity.LoadFileLessonChooseActivity
import com.peldevia.lnuplus.ui.activity.SchoolDateActivity
import com.peldevia.lnuplus.ui.activity.LoadSchoolLessonChooseActivity
import com.peldevia.lnuplus.ui.activity.LoginActivity
import com.peldevia.lnuplus.ui.activity.MainActivity
import com.peldevia.lnuplus.ui.activity.SearchScoreActivity
import com.peldevia.lnuplus.ui.activity.SuperLoginActivity
import com.peldevia.lnuplus.ui.activity.TimetableSettingActivity
import com.peldevia.lnuplus.ui.activity.WebViewActivity
import com.peldevia.lnuplus.ui.activity.WidgetSettingActivity
import com.peldevia.lnuplus.ui.activity.XiaoAiActivity
import es.dmoral.toasty.Toasty
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * The today tab of the main screen: today's lessons and countdowns, the weather, night mode and
 * the function entries.
 */
class TodayFragment : BaseFragment() {
    /**
     * Set in onViewCreated before any listener or onResume can read it. ViewModelProvider(this)
     * ties it to this fragment, so it survives view rebuilds.
     */
    private lateinit var viewModel: TodayViewModel
    /**
     * MainScope runs its coroutines on the main thread, so they can touch views directly. It is
     * cancelled only in onDestroy, not when the view goes.
     */
    private val scope = MainScope()

    companion object {
        // These request codes are for results delivered to this fragment. Every import route
        // shares REQ_IMPORT, including the class-file screen that is started after REQ_CLASS_FILE.
        private const val REQ_IMPORT = 40
        private const val REQ_EXPORT_JSON = 41
        private const val REQ_IMPORT_JSON = 42
        private const val REQ_EXPORT_ICS = 43
        private const val REQ_CLASS_FILE = 44
    }

    // 绑定天气服务，连接后开始加载天气
    private val weatherConnection = object : ServiceConnection {
        // Only a LoadWeatherService.WeatherBinder starts a load; the safe cast ignores any other
        // binder. A failed load leaves the shown weather as it is.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            (service as? LoadWeatherService.WeatherBinder)?.service?.startWeatherLoad(object : WeatherCallBack {
                override fun onSuccess(weather: Map<String, String>) {
                    // The load can finish after onDestroyView. Without this check, showWeather
                    // would call requireView on a missing view and throw.
                    if (view != null) showWeather(weather)
                }

                override fun onFailure() {
                }
            })
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_today

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this).get(TodayViewModel::class.java)
        view.findViewById<Toolbar>(R.id.toolbar).apply {
            inflateMenu(R.menu.menu_main)
            // Returning true marks every item as handled, including items that match neither id.
            setOnMenuItemClickListener { item ->
                if (item.itemId == R.id.menu_daynight) {
                    viewModel.toggleNight()
                    // 重建界面，BaseActivity按新的设置切换日夜主题
                    requireActivity().recreate()
                }
                if (item.itemId == R.id.menu_appsetting) open(AppSettingActivity::class.java)
                true
            }
        }
        // Shows the stored weather at once, before the service or a refresh brings newer data.
        showWeather(viewModel.getWeatherInfo())
        // The service is bound on the activity, so onDestroyView unbinds it through the same
        // activity. BIND_AUTO_CREATE starts the service if it is not already running.
        requireActivity().bindService(Intent(requireContext(), LoadWeatherService::class.java),
            weatherConnection, Context.BIND_AUTO_CREATE)
        view.findViewById<View>(R.id.iv_refresh).setOnClickListener {
            // This coroutine runs on the main thread. After getWeather returns, the map is read
            // again through getWeatherInfo rather than taken from the call. Only an IOException is
            // caught and shown as a toast.
            scope.launch {
                try {
                    viewModel.getWeather()
                    showWeather(viewModel.getWeatherInfo())
                } catch (e: IOException) {
                    Toasty.error(requireContext(), "天气刷新失败").show()
                }
            }
        }
        scope.launch {
            try {
                // An IOException here is dropped without any message.
                viewModel.getFunction()
            } catch (e: IOException) {
            }
        }
        // The coroutine launched just above starts only after onViewCreated returns. The
        // visibility read here therefore sees the flag as it was before getFunction ran.
        val functionShown = if (viewModel.isLnuFunctionShown) View.VISIBLE else View.GONE
        // A single switch hides or shows the title and all three chip groups together.
        for (id in listOf(R.id.textView_function_title, R.id.chip_group1, R.id.chip_group2, R.id.chip_group3)) {
            view.findViewById<View>(id).visibility = functionShown
        }
        view.findViewById<View>(R.id.chip_search_score).setOnClickListener { open(SearchScoreActivity::class.java) }
        view.findViewById<View>(R.id.chip_timetablesetting).setOnClickListener { open(TimetableSettingActivity::class.java) }
        view.findViewById<View>(R.id.chip_widgetsetting).setOnClickListener { open(WidgetSettingActivity::class.java) }
        view.findViewById<View>(R.id.chip_xiaoai).setOnClickListener { open(XiaoAiActivity::class.java) }
        view.findViewById<View>(R.id.chip_help).setOnClickListener {
            // The help page opens in WebViewActivity, which takes its title and url as extras. It
            // uses plain startActivity, so no result comes back.
            startActivity(Intent(requireContext(), WebViewActivity::class.java)
                .putExtra("title", "常见问题")
                .putExtra("url", "https://support.qq.com/embed/phone/YOUR_PRODUCT_ID/faqs-more?"))
        }
        view.findViewById<View>(R.id.chip_bandr).setOnClickListener { showBackupChoice() }
        view.findViewById<View>(R.id.chip_appsetting).setOnClickListener { open(AppSettingActivity::class.java) }
        view.findViewById<View>(R.id.chip_school_date).setOnClickListener { open(SchoolDateActivity::class.java) }
        view.findViewById<View>(R.id.chip_calender).setOnClickListener { open(CalenderActivity::class.java) }
        view.findViewById<View>(R.id.chip_about).setOnClickListener { open(AboutActivity::class.java) }
        // The login button does not start a login directly; it opens the sheet of import sources.
        view.findViewById<View>(R.id.button_tologin).setOnClickListener { showImportChoice() }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume, so returning from an import or settings screen shows current
        // lessons and countdowns.
        showLessons()
        showCountDowns()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Matches the bindService call in onViewCreated, so each created view binds the service
        // exactly once.
        requireActivity().unbindService(weatherConnection)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any refresh or function load still running, so its completion cannot touch a
        // destroyed fragment.
        scope.cancel()
    }

    /**
     * The activity starts the screen with request code 0, so the result goes to the activity's
     * onActivityResult and never to this fragment's.
     */
    private fun open(activity: Class<out Activity>) {
        // For a result, so that MainActivity sees the theme screen's 27 through the app settings
        requireActivity().startActivityForResult(Intent(requireContext(), activity), 0)
    }

    /**
     * Today's lessons of this week, or tomorrow's once the "next day" hour has come.
     */
    private fun showLessons() {
        val lessonStyle = InitData.lessonStyle
        var day = CourseWeek.dayOfWeek
        var week = CourseWeek.getRemainingWeeks(lessonStyle.startMonth, lessonStyle.startDay)
        var title = "今日课程"
        // Example with nextDay on and nextDayTime 21: from 21:00 the list shows tomorrow.
        // Wednesday (3) of week 5 becomes day 4 of week 5, and Sunday (7) becomes day 1 of week 6.
        if (lessonStyle.nextDay && lessonStyle.nextDayTime <= CourseWeek.hourOfDay) {
            title = "明日课程"
            // 周日之后是下一周的周一
            if (day == 7) {
                day = 1
                week++
            } else {
                day++
            }
        }
        requireView().findViewById<TextView>(R.id.textView_timetable_title).text = title
        // Keeps the lessons on that day whose weeks text, parsed by WeeksParser, contains the
        // week, ordered by their first period.
        val lessons = viewModel.getLessons()
            .filter { it.dayOfWeek == day && WeeksParser(it.weeks).contains(week) }
            .sortedBy { it.start }
        val list = requireView().findViewById<LinearLayout>(R.id.lesson_list_view)
        // Removes the cards from the previous resume so that they are not added twice.
        list.removeAllViews()
        // Colours are loaded once before the loop. A lesson stored with colour "0", the default
        // that the colour picker writes, gets ColorHelper.colorFor of its name; any other lesson
        // parses its "#rrggbb" string.
        ColorHelper.loadColors(requireContext())
        for (lesson in lessons) {
            val item = LayoutInflater.from(requireContext()).inflate(R.layout.item_today, list, false)
            item.findViewById<TextView>(R.id.time).text = lesson.start.toString()
            item.findViewById<TextView>(R.id.lesson_name).text = lesson.lessonName
            item.findViewById<TextView>(R.id.info).text =
                "第${lesson.start}-${lesson.end}节 地点：${lesson.location} 老师：${lesson.teacher}"
            item.findViewById<MaterialCardView>(R.id.today_cardview).setCardBackgroundColor(
                if (lesson.color == "0") ColorHelper.colorFor(lesson.lessonName) else Color.parseColor(lesson.color))
            list.addView(item)
        }
        // The empty-state text shows only when no lesson matched the day and week.
        requireView().findViewById<View>(R.id.textView_timetable_empty).visibility =
            if (lessons.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showCountDowns() {
        // A fresh layout manager and adapter replace the previous ones on every resume. The
        // adapter gets a copied list, the repository and childFragmentManager.
        val countDowns = ArrayList(viewModel.repository.getTodayCountDowns())
        requireView().findViewById<RecyclerView>(R.id.ll_countdown).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = CountDownAdapter(requireActivity(), countDowns, childFragmentManager, viewModel.repository)
        }
        requireView().findViewById<View>(R.id.textView_countdown_empty).visibility =
            if (countDowns.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Keys follow the WeatherCallBack map. A missing key leaves the plain fields empty but prints
     * "null" in the templated ones, e.g. "null℃".
     */
    private fun showWeather(weather: Map<String, String>) {
        val view = requireView()
        view.findViewById<TextView>(R.id.wea_location).text = weather["city"]
        view.findViewById<TextView>(R.id.wea_wea).text = weather["weather"]
        view.findViewById<TextView>(R.id.wea_tem).text = "${weather["tem"]}℃"
        view.findViewById<TextView>(R.id.wea_air).text = weather["air"]
        // tem2 comes before tem1: tem2 "3" and tem1 "12" give "3~12℃".
        view.findViewById<TextView>(R.id.wea_tem1).text = "${weather["tem2"]}~${weather["tem1"]}℃"
        view.findViewById<TextView>(R.id.wea_win).text = "${weather["win"]} ${weather["win_speed"]}"
        view.findViewById<TextView>(R.id.wea_humidity).text = "湿度 ${weather["humidity"]}"
        view.findViewById<TextView>(R.id.wea_update).text = "更新于 ${weather["update_time"]}"
    }

    /**
     * Each button dismisses the sheet before opening the picker. The two backups create a document
     * with a suggested file name; the restore opens a file of any type.
     */
    private fun showBackupChoice() {
        val dialog = BottomSheetDialog(requireContext())
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_backup, null, false)
        view.findViewById<View>(R.id.button_b_json).setOnClickListener {
            dialog.dismiss()
            pickFile(Intent.ACTION_CREATE_DOCUMENT, "application/json", "lessons.json", REQ_EXPORT_JSON)
        }
        view.findViewById<View>(R.id.button_r_json).setOnClickListener {
            dialog.dismiss()
            pickFile(Intent.ACTION_OPEN_DOCUMENT, "*/*", null, REQ_IMPORT_JSON)
        }
        view.findViewById<View>(R.id.button_b_ics).setOnClickListener {
            dialog.dismiss()
            pickFile(Intent.ACTION_CREATE_DOCUMENT, "text/calendar", "lessons.ics", REQ_EXPORT_ICS)
        }
        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * The local button helper makes every entry dismiss the sheet first, so the cancel entry needs
     * no body. The login-based sources report under REQ_IMPORT. The class and JSON files go
     * through the picker first.
     */
    private fun showImportChoice() {
        val dialog = BottomSheetDialog(requireContext())
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_import, null, false)
        fun button(id: Int, action: () -> Unit) {
            view.findViewById<View>(id).setOnClickListener {
                dialog.dismiss()
                action()
            }
        }
        button(R.id.button_lnu_login) { startActivityForResult(Intent(requireContext(), LoginActivity::class.java), REQ_IMPORT) }
        button(R.id.button_qingguo_login) { LoadSchoolLessonChooseActivity.start(this, true, REQ_IMPORT) }
        button(R.id.button_super_login) { startActivityForResult(Intent(requireContext(), SuperLoginActivity::class.java), REQ_IMPORT) }
        button(R.id.button_school_login) { LoadSchoolLessonChooseActivity.start(this, false, REQ_IMPORT) }
        button(R.id.button_class_login) { pickFile(Intent.ACTION_OPEN_DOCUMENT, "*/*", null, REQ_CLASS_FILE) }
        button(R.id.button_json_login) { pickFile(Intent.ACTION_OPEN_DOCUMENT, "*/*", null, REQ_IMPORT_JSON) }
        button(R.id.button_cancle_login) {}
        dialog.setContentView(view)
        dialog.show()
    }

    // 用系统文件选择器选择或新建文件
    private fun pickFile(action: String, type: String, name: String?, requestCode: Int) {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams.
        // EXTRA_TITLE only suggests a name for a new document.
        val intent = Intent(action).addCategory(Intent.CATEGORY_OPENABLE).setType(type)
        if (name != null) intent.putExtra(Intent.EXTRA_TITLE, name)
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 2 (25 from the school pages and "Super"): the import saved new lessons
        if (requestCode == REQ_IMPORT && (resultCode == 2 || resultCode == 25)) (activity as MainActivity).refreshTimetable()
        // The import check above must come first: results 2 and 25 are not RESULT_OK and would be
        // dropped here. The file cases below need both RESULT_OK and a URI.
        if (resultCode != Activity.RESULT_OK || data?.data == null) return
        val context = requireContext()
        when (requestCode) {
            REQ_EXPORT_JSON, REQ_EXPORT_ICS -> {
                // Both exporters return whether the write succeeded, and the toast reports that
                // result.
                val done = if (requestCode == REQ_EXPORT_JSON) LessonFileManager.exportLessons(data.data, context)
                    else LessonFileManager.exportCalendar(data.data, context)
                if (done) Toasty.success(context, "导出成功").show() else Toasty.error(context, "导出失败").show()
            }
            // importLessons answers 1 when the chosen file is not JSON, 2 on success and 3 when
            // the content is malformed. Any other value shows nothing.
            REQ_IMPORT_JSON -> when (LessonFileManager.importLessons(data.data, context)) {
                1 -> Toasty.error(context, "请选择json文件").show()
                2 -> {
                    Toasty.success(context, "导入成功").show()
                    (activity as MainActivity).refreshTimetable()
                }
                3 -> Toasty.error(context, "文件格式有误").show()
            }
            // The picked class file is passed to LoadFileLessonChooseActivity with read permission
            // on its URI. Its result comes back under REQ_IMPORT, where the refresh check at the
            // top handles it.
            REQ_CLASS_FILE -> startActivityForResult(Intent(context, LoadFileLessonChooseActivity::class.java)
                .setData(data.data).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), REQ_IMPORT)
        }
    }
}
