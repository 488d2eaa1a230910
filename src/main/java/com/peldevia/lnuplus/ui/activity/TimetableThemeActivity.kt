/*
 * Lets the user pick one of four timetable backgrounds by paging a ViewPager and set a blur
 * percentage with a seek bar, storing both in the shared preferences file. Stored theme values run
 * 1 to 4 while pager positions run 0 to 3, so each conversion adds or subtracts one. Choosing the
 * custom page starts a chain: a warning dialog, a system image picker (request 4), then a 9:16
 * crop into a file (request 10), and only a successful crop stores theme 4. Every write goes
 * through one Editor that is applied in onPause, and any change sets result code 27.
 */
package com.peldevia.lnuplus.ui.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.viewpager.widget.ViewPager
import app.view.ids.ViewIds
import app.ui.adapter.ThemePagerAdapter
import app.callback.IntCallback
import app.lesson.dialog.MessageDialog
import app.common.core.util.ImageHelper
import app.crypto.StatusBarUtils
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.base.BaseActivity
import es.dmoral.toasty.Toasty

class TimetableThemeActivity : BaseActivity() {
    private lateinit var appSetting: SharedPreferences
    /**
     * One editor is created in onCreate; its puts build up and are written together by apply() in
     * onPause.
     */
    private lateinit var edit: SharedPreferences.Editor

    private fun initView() {
        StatusBarUtils.setStatusBarColor(this, color)
        val mohu = findViewById<TextView>(ViewIds.text_mohu)
        // The blur percentage is kept under background_mohu and defaults to 0 when absent.
        mohu.text = "背景图片模糊度：${appSetting.getInt("background_mohu", 0)}%"
        val seekBar_mohu = findViewById<SeekBar>(ViewIds.seekBar_mohu)
        seekBar_mohu.progress = appSetting.getInt("background_mohu", 0)
        Toasty.info(this, "左右滑动选择背景样式").show()
        val timetableTheme = getTimetableTheme()
        // The title shows the stored theme 1 to 4; any other value shows the error title.
        title = when (timetableTheme) {
            1 -> "已选择：纯白"
            2 -> "已选择：默认背景"
            3 -> "已选择：每日一图"
            4 -> "已选择：自定义"
            else -> "出错"
        }

        val viewPager = findViewById<ViewPager>(ViewIds.ultra_viewpager)
        viewPager.adapter = ThemePagerAdapter(this, object : IntCallback {
            override fun onIntReceived(item: Int) {
                setResult(27)
                // Here the numbering is the pager position, so position 0 is theme 1 and position
                // 3 is theme 4.
                title = when (item) {
                    0 -> "已选择：纯白"
                    1 -> "已选择：默认背景"
                    2 -> "已选择：每日一图"
                    3 -> "正在选择：自定义"
                    else -> "出错"
                }
                // The custom page stores nothing yet; theme 4 is written only after the crop
                // returns successfully.
                if (item == 3) {
                    val msg = resources.getString(R.string.load_image_warning)
                    val dialog = MessageDialog.newInstance(
                        "请注意", msg,
                        false, DialogInterface.OnClickListener { _, _ ->
                            val i = Intent(Intent.ACTION_GET_CONTENT)
                            i.type = "image/*"
                            i.addCategory(Intent.CATEGORY_OPENABLE)
                            startActivityForResult(i, 4)
                        }, null
                    )
                    dialog.show(supportFragmentManager, "load_warn")
                } else {
                    Toasty.success(
                        this@TimetableThemeActivity,
                        "设置成功"
                    ).show()
                    // Converts position to theme value, for example position 2 stores theme 3.
                    edit.putInt("timetable_theme", item + 1)
                }
            }
        })

        // The reverse conversion: stored theme 3 opens the pager at position 2.
        viewPager.currentItem = timetableTheme!! - 1
        seekBar_mohu.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val mohu = findViewById<TextView>(ViewIds.text_mohu)
                mohu.text = "背景图片模糊度：${progress}%"
                // Each progress step writes the value and updates the label as it changes; the
                // success toast appears only when the user lets go.
                edit.putInt("background_mohu", progress)
                setResult(27)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                Toasty.success(
                    this@TimetableThemeActivity,
                    "设置成功"
                ).show()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 4 is the image picker; its result is passed on to a crop activity.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            val uri = data!!.data

            val intent = Intent("com.android.camera.action.CROP")
            intent.setDataAndType(uri, "image/*")
            // The crop app may read the picked image only through this grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra("crop", "true")
            intent.putExtra("scale", true)
            // The crop is fixed at 9:16, and return-data false means the image arrives through the
            // output file rather than in the result intent.
            intent.putExtra("aspectX", 9)
            intent.putExtra("aspectY", 16)
            intent.putExtra("return-data", false)

            // The output target is only added when a file URI was made from ImageHelper's file.
            val file = ImageHelper.createImageFile(null, applicationContext)
            val fileUri = Uri.fromFile(file)
            if (fileUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                intent.putExtra(
                    "outputFormat",
                    Bitmap.CompressFormat.JPEG.toString()
                )
            }
            try {
                startActivityForResult(intent, 10)
            } catch (e: ActivityNotFoundException) {
                Toasty.error(this, "没有可以裁剪图片的应用", Toast.LENGTH_SHORT).show()
            }
        }
        // Request 10 is the crop; only its success records theme 4 and updates the title.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            edit.putInt("timetable_theme", 4)
            title = "已选择：自定义"
            Toasty.success(
                this,
                "设置成功",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timetable_theme)
        appSetting = getSharedPreferences("com.peldevia.lnuplus_preferences", MODE_PRIVATE)
        edit = appSetting.edit()
        initView()
    }

    override fun onPause() {
        super.onPause()
        edit.apply()
    }
}
