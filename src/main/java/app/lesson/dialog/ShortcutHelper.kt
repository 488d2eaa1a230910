/*
 * Rebuilds the launcher's dynamic app shortcuts from a user setting kept in shared preferences.
 * addShortcuts parses the setting into label/code pairs, clears the existing dynamic shortcuts,
 * then publishes one shortcut per pair in setting order. Codes "1" to "8" map to fixed in-app
 * screens with fixed IDs, labels and icons. Any other code is treated as a web address and opened
 * in WebViewActivity. Below Android 7.1 nothing happens.
 */
package app.lesson.dialog

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import com.peldevia.lnuplus.R

/**
 * @Description 用来给活动添加快捷方式
 */

object ShortcutHelper {
    /**
     * Each call replaces the whole dynamic set, so calling it again with an unchanged setting
     * republishes the same shortcuts.
     */
    fun addShortcuts(context: Context) {
        // ShortcutManager and ShortcutInfo only exist from API 25 (N_MR1), so older devices skip
        // the whole body.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Each inner list holds two strings: [0] is the label and [1] is the code or address.
            val shortcuts = ArrayList<ArrayList<String>>()
            // This is the same preferences file that the view models open.
            val pref = context.getSharedPreferences("com.peldevia.lnuplus_preferences",Context.MODE_PRIVATE)
            val intent = Intent()
            // Entries are joined by "*" and each entry is "label#code". The default is used only
            // when the key is absent; it is a single entry with code "6", which gives just the
            // score-search shortcut.
            val shortcutSetting = pref.getString("short_cut","成绩查询#6")//没有设置快捷方式的话使用默认快捷方式
            // Example: "A#1*B#7" splits into "A#1" and "B#7", which later become the app-settings
            // and school-calendar shortcuts in that order. An empty setting splits into one empty
            // entry, which fails below and is dropped.
            val splits = shortcutSetting?.split("*")//分开每个快捷信息
            splits?.forEach {
                try{
                    // An entry without "#" throws IndexOutOfBoundsException at data[1], and the
                    // catch skips it. Text after a second "#" is ignored, so "X#code#extra" keeps
                    // only "X" and "code".
                    val data = it.split("#")
                    shortcuts.add(arrayListOf(data[0],data[1]))//标题和对应网址以及ID
                }catch (e:Exception){
                    //格式不完整的快捷信息直接跳过
                }
            }
            // Clearing first makes the published set match the current setting, so entries removed
            // from the setting disappear. The platform leaves pinned shortcuts in place.
            context.getSystemService(ShortcutManager::class.java)!!.removeAllDynamicShortcuts()//移除动态快捷方式
            shortcuts.forEach {
                // Matching is on the exact code string. For codes "1" to "8" the label in [0] is
                // ignored and a hard-coded label is used instead.
                when(it[1]){//按编号区分内置快捷方式，其余按网址打开
                    "1" ->{
                        // Each built-in branch follows the same steps: set its own action, target
                        // an explicit activity class, build a ShortcutInfo with a fixed ID, then
                        // publish that one shortcut.
                        intent.setAction("com.peldevia.lnuplus.AppSetting")
                        intent.setClassName("com.peldevia.lnuplus","com.peldevia.lnuplus.ui.activity.AppSettingActivity")
                        // Because the ID is fixed per code, listing a code twice publishes the
                        // same ID again, and ShortcutManager updates the existing shortcut instead
                        // of adding a second one.
                        val boxIntent = ShortcutInfo.Builder(context, "AppSetting")
                            .setIntent(intent)
                            .setShortLabel("软件设置")
                            .setIcon(Icon.createWithResource(context, R.drawable.ic_settings))
                        context.getSystemService(ShortcutManager::class.java)!!.addDynamicShortcuts(listOf(boxIntent.build()))
                    }
                    "2" ->{
                        intent.setAction("com.peldevia.lnuplus.TimetableSetting")
                        intent.setClassName("com.peldevia.lnuplus","com.peldevia.lnuplus.ui.activity.TimetableSettingActivity")
                        val boxIntent = ShortcutInfo.Builder(context, "TimetableSetting")
                            .setIntent(intent)
                            .setShortLabel("课表设置")
                            .setIcon(Icon.createWithResource(context, R.drawable.ic_settings))
                        context.getSystemService(ShortcutManager::class.java)!!.addDynamicShortcuts(listOf(boxIntent.build()))
                    }
                    "3" ->{
                        // Codes "3" and "4" both open WebViewActivity, passing a title and a URL
                        // as extras. Their distinct actions and IDs keep them as two separate
                        // shortcuts.
                        intent.setAction("com.peldevia.lnuplus.WebView1")
                        intent.setClassName("com.peldevia.lnuplus", "com.peldevia.lnuplus.ui.activity.WebViewActivity")
                        val bundle = Bundle()
                        bundle.putString("title", "常见问题")
                        bundle.putString("url", "https://support.qq.com/embed/phone/YOUR_PRODUCT_ID/faqs-more?")
                        intent.putExtras(bundle)
                        val boxIntent = ShortcutInfo.Builder(context, "WebView1")
                            .setIntent(intent)
                            .setShortLabel("常见问题")
                            .setIcon(Icon.createWithResource(context, R.drawable.ic_help))
                        context.getSystemService(ShortcutManager::class.java)!!.addDynamicShortcuts(listOf(boxIntent.build()))
                    }
                    "4" ->{
                        intent.setAction("com.peldevia.lnuplus.WebView2")
                        intent.setClassName("com.peldevia.lnuplus", "com.peldevia.lnuplus.ui.activity.WebViewActivity")
                        val bundle = Bundle()
                        bundle.putString("title", "反馈")
                        bundle.putString("url", "https://support.qq.com/product/YOUR_PRODUCT_ID")
                        intent.putExtras(bundle)
                        val boxIntent = ShortcutInfo.Builder(context, "WebView2")
                            .setIntent(intent)
                            .setShortLabel("反馈")
                            .setIcon(Icon.createWithResource(context, R.drawable.ic_question))
                        context.getSystemService(ShortcutManager::class.java)!!.addDynamicShortcuts(listOf(boxIntent.build()))
                    }
                    "5" ->{
                        intent.setAction("com.peldevia.lnuplus.About")
                        intent.setClassName("com.peldevia.lnuplus", "com.peldevia.lnuplus.ui.activity.AboutActivity")
                        val boxIntent = ShortcutInfo.Builder(context, "About")
                            .setIntent(intent)
                            .setShortLabel("关于")
                            .setIcon(Icon.createWithResource(context, R.drawable.ic_about))
                        context.getSystemService(ShortcutManager::class.java)!!.addDynamicShortcuts(listOf(boxIntent.build()))
                    }
                    "6" ->{
                        intent.setAction("com.peldevia.lnuplus.SearchScore")
                        intent.setClassName("com.peldevia.lnuplus", "com.peldevia.lnuplus.ui.activity.SearchScoreActivity")
                        val boxIntent = ShortcutInfo.Builder(context, "SearchScore")
                            .setIntent(intent)
                            .setShortLabel("成绩查询")
                            .setIcon(Icon.createWithResource(context, R.drawable.ic_search))
                        context.getSystemService(ShortcutManager::class.java)!!.addDynamicShortcuts(listOf(boxIntent.build()))
                    }
                    "7" ->{
                        intent.setAction("com.peldevia.lnuplus.SchoolDate")
                        intent.setClassName("com.peldevia.lnuplus", "com.peldevia.lnuplus.ui.activity.SchoolDateActivity")
                        val boxIntent = ShortcutInfo.Builder(context, "SchoolDate")
                            .setIntent(intent)
                            .setShortLabel("校历")
                            .setIcon(Icon.createWithResource(context, R.drawable.ic_calender))
                        context.getSystemService(ShortcutManager::class.java)!!.addDynamicShortcuts(listOf(boxIntent.build()))
                    }
                    "8" ->{
                        intent.setAction("com.peldevia.lnuplus.Calender")
                        intent.setClassName("com.peldevia.lnuplus", "com.peldevia.lnuplus.ui.activity.CalenderActivity")
                        val boxIntent = ShortcutInfo.Builder(context, "Calender")
                            .setIntent(intent)
                            .setShortLabel("导出到日历")
                            .setIcon(Icon.createWithResource(context, R.drawable.ic_calender))
                        context.getSystemService(ShortcutManager::class.java)!!.addDynamicShortcuts(listOf(boxIntent.build()))
                    }
                    else ->{
                        // Any code outside "1" to "8", "9" included, is taken as the address
                        // itself. It is appended to the action, used as the shortcut ID and passed
                        // as the "url" extra, while [0] becomes both the page title and the short
                        // label. Example: entry "Docs#page" gives ID "page", label "Docs" and url
                        // "page".
                        intent.setAction("com.peldevia.lnuplus" + it[1])
                        intent.setClassName("com.peldevia.lnuplus", "com.peldevia.lnuplus.ui.activity.WebViewActivity")
                        val bundle = Bundle()
                        bundle.putString("title", it[0])
                        bundle.putString("url", it[1])
                        intent.putExtras(bundle)
                        // Two entries with the same address share this ID, so the later one
                        // updates the earlier one.
                        val boxIntent = ShortcutInfo.Builder(context, it[1])
                            .setIntent(intent)
                            .setShortLabel(it[0])
                            .setIcon(Icon.createWithResource(context, R.drawable.ic_function))
                        context.getSystemService(ShortcutManager::class.java)!!.addDynamicShortcuts(listOf(boxIntent.build()))
                    }
                }
            }
        }
    }
}
