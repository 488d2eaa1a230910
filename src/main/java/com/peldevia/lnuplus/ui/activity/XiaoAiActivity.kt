/*
 * Builds a list of values for exporting the timetable to XiaoAi from a Mi account id and a device
 * id, fills a run of edit fields with it and copies one of them to the clipboard. The copy button
 * checks both inputs and shows a warning dialog. Only the dialog's listener sends message 1 to the
 * handler, which then does the building and copying on the thread whose looper the handler was
 * bound to.
 */
package com.peldevia.lnuplus.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.AppCompatEditText
import app.crypto.StatusBarUtils
import app.crypto.XiaoAiHelper
import app.lesson.dialog.MessageDialog
import com.google.android.material.textfield.TextInputLayout
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.base.BaseActivity
import com.peldevia.lnuplus.view.ArcView

class XiaoAiActivity: BaseActivity() {

    /**
     * Only message 1 is handled; any other what value does nothing beyond the base call.
     */
    val handler = object: Handler(){
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when(msg.what){
                1->{
                    val deviceIdEdit = findViewById<AppCompatEditText>(R.id.edit_device_id)
                    val deviceId = deviceIdEdit.text.toString()
                    val miIdEdit = findViewById<AppCompatEditText>(R.id.edit_mi_id)
                    // buildList takes the device id first and the Mi id second, the reverse of the
                    // order in which the copy button checks them.
                    val idList = XiaoAiHelper.buildList(deviceId, miIdEdit.text.toString())
                    // 输入框的id是连续的，依次填入
                    for(i in 0 until idList.size){
                        findViewById<EditText>(i+R.id.xiaoai_edit_0).setText(idList[i])
                    }
                    // 复制光标所在输入框的内容，没有时复制第一个
                    val copyEdit = (0 until idList.size).map { findViewById<EditText>(it + R.id.xiaoai_edit_0) }
                        .firstOrNull { it.hasFocus() } ?: findViewById(R.id.xiaoai_edit_0)
                    (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("xiaoai", copyEdit.text.toString()))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_xiaoai)

        setupViews()
    }

    private fun setupViews(){
        setTitle("导出课表到小爱课表")

        StatusBarUtils.setStatusBarColor(this,color)

        findViewById<ArcView>(R.id.arcView2).setColors(color, color)

        // Checks the Mi id before the device id and returns on the first empty one, so at most one
        // new error shows per click; a field that passes has any earlier error hidden by disabling
        // it.
        findViewById<Button>(R.id.button_xiaoai_copy).setOnClickListener {
            val miIdEdit = findViewById<AppCompatEditText>(R.id.edit_mi_id)

            if(miIdEdit.text.toString().isEmpty()){
                findViewById<TextInputLayout>(R.id.tip_mi_id).error = "请输入小米账号"
                findViewById<TextInputLayout>(R.id.tip_mi_id).isErrorEnabled = true
                return@setOnClickListener
            }
            findViewById<TextInputLayout>(R.id.tip_mi_id).isErrorEnabled = false

            val deviceIdEdit = findViewById<AppCompatEditText>(R.id.edit_device_id)

            if(deviceIdEdit.text.toString().isEmpty()){
                findViewById<TextInputLayout>(R.id.tip_device_id).error = "请输入设备id"
                findViewById<TextInputLayout>(R.id.tip_device_id).isErrorEnabled = true
                return@setOnClickListener
            }
            findViewById<TextInputLayout>(R.id.tip_device_id).isErrorEnabled = false

            // The warning says wrong ids can make the add fail or land in someone else's account.
            // Its listener sends message 1, so the list is built and copied only from that dialog,
            // never straight from the button.
            MessageDialog.newInstance("请注意", "请确保输入的小米账号和设备id准备，建议在黄鸟中复制，否则会添加失败甚至添加到他人账号中", false,
                DialogInterface.OnClickListener { dialog, which ->
                    handler.sendEmptyMessage(1)
            }, null).show(supportFragmentManager,"")

        }

    }

}
