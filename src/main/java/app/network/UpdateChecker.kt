package app.network

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.lesson.dialog.MessageDialog
import b.k.d.j_2
import h.a0
import h.c0
import h.e_2
import h.f_2
import h.x
import java.io.IOException

class UpdateChecker(
    val context: Context,
    val supportFragmentManager: j_2,
    val showWhenLatest: Boolean
) {
    private val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    private val versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    init {
        val client = x()
        val request = a0.a_2()
            .b("http://updates.example/version")
            .a()
        val call = client.a(request)
        call.a(object : f_2 {
            override fun a(call: e_2, response: c0) {
                showUpdateDialog(response.a()!!.g())
            }

            override fun a(call: e_2, e: IOException) {
                if (showWhenLatest) {
                    Looper.prepare()
                    d.a.a.e_2.b(context, "没有网络连接").show()
                    Looper.loop()
                }
            }

        })
    }

    private fun showUpdateDialog(info: String) {
        // [0] latest version name, [1] changelog, [2] latest version code
        val informationArray = j.a.c_2.b(info).i("p").toString()
            .replace("<p>", "").replace("</p>", "").replace("/n", "\n").split("#")
        val v4Market = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                try {
                    val intent = Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.peldevia.lnuplus"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.setPackage("com.coolapk.market")
                    context.startActivity(intent)
                } catch (e: Exception) {
                    try {
                        val intent = Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.peldevia.lnuplus"))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        try {
                            val intent = Intent("android.intent.action.VIEW",
                                Uri.parse("https://www.coolapk.com/apk/com.peldevia.lnuplus"))
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            d.a.a.e_2.a(context, "打开浏览器失败").show()
                        }
                    }
                }
            }
        }
        val v4Web = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                try {
                    val intent = Intent("android.intent.action.VIEW", Uri.parse("https://www.coolapk.com/apk/com.peldevia.lnuplus"))
                    context.startActivity(intent)
                } catch (e: Exception) {
                    d.a.a.e_2.a(context, "打开浏览器失败").show()
                }
            }
        }
        try {
            if (versionCode < informationArray[2].toInt()) {
                MessageDialog.newInstance(
                    "Shine课程表有新版本啦",
                    "当前版本：${versionName}\n" +
                            "最新版本：${informationArray[0]}\n\n${informationArray[1]}\n\n" +
                            "如果你不想收到更新提醒，请移步至我->软件设置，取消勾选主界面提示更新。"
                    , updateButton = true, listenerV4_M = v4Market, listenerCLOSEV4_W = v4Web
                ).a(supportFragmentManager, "update")
            } else if (showWhenLatest) {
                Looper.prepare()
                d.a.a.e_2.c(context, "已经是最新版本").show()
                Looper.loop()
            }
        } catch (e: Exception) {
            Looper.prepare()
            d.a.a.e_2.a(context, "$e 检查更新失败").show()
            Looper.loop()
        }
    }
}
