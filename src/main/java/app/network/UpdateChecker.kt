/*
 * On construction, the checker reads the installed versionName and versionCode and fetches a
 * version page asynchronously. showUpdateDialog joins the page's p elements, turns the literal /n
 * into line breaks, and splits the text on #. If field [2] is higher than the installed code, a
 * MessageDialog offers two ways to update: an app-store intent chain or a web page. Otherwise, a
 * "latest version" toast appears only when showWhenLatest is set. A network failure or a malformed
 * reply is likewise reported only when showWhenLatest is set. Toasts from the network thread are
 * posted to the main looper.
 */
package app.network

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.lesson.dialog.MessageDialog
import androidx.fragment.app.FragmentManager
import okhttp3.Request
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import java.io.IOException

class UpdateChecker(
    val context: Context,
    val supportFragmentManager: FragmentManager,
    val showWhenLatest: Boolean
) {
    /**
     * Each of these lookups queries the installed package once per checker. versionCode is
     * compared numerically with field [2] of the reply.
     */
    private val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    private val versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    init {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("http://updates.example/version")
            .build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                showUpdateDialog(response.body!!.string())
            }

            override fun onFailure(call: Call, e: IOException) {
                // When the check was not requested by the user, a network failure stays silent.
                if (showWhenLatest) {
                    // OkHttp runs callbacks off the main thread, so the toast is posted to the
                    // main looper.
                    Handler(Looper.getMainLooper()).post {
                    es.dmoral.toasty.Toasty.info(context, "没有网络连接").show()
                    }
                }
            }

        })
    }

    private fun showUpdateDialog(info: String) {
        // [0] latest version name, [1] changelog, [2] latest version code
        val informationArray = org.jsoup.Jsoup.parse(info).select("p").toString()
            .replace("<p>", "").replace("</p>", "").replace("/n", "\n").split("#")
        // Tries three targets in turn, falling back when startActivity throws because nothing can
        // handle the intent. The first is the market URI limited to the com.coolapk.market
        // package, the second is any market handler, and the third is the web page in a browser.
        val marketListener = object : DialogInterface.OnClickListener {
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
                            es.dmoral.toasty.Toasty.error(context, "打开浏览器失败").show()
                        }
                    }
                }
            }
        }
        // Opens the app's web page directly. An error toast is shown if no browser can open it.
        val webListener = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                try {
                    val intent = Intent("android.intent.action.VIEW", Uri.parse("https://www.coolapk.com/apk/com.peldevia.lnuplus"))
                    context.startActivity(intent)
                } catch (e: Exception) {
                    es.dmoral.toasty.Toasty.error(context, "打开浏览器失败").show()
                }
            }
        }
        try {
            // Example: the page "<p>2.0#Fixes/nMore#20</p>" splits into ["2.0", "Fixes\nMore",
            // "20"]. With an installed versionCode of 19, 19 < 20 is true, so the dialog shows
            // version 2.0 and the two-line changelog. A reply with fewer than three fields, or a
            // non-numeric [2], throws here and goes to the catch below.
            if (versionCode < informationArray[2].toInt()) {
                // updateButton selects the dialog's update layout. The positive button runs the
                // app-store chain, and the negative button opens the web page.
                MessageDialog.newInstance(
                    "Shine课程表有新版本啦",
                    "当前版本：${versionName}\n" +
                            "最新版本：${informationArray[0]}\n\n${informationArray[1]}\n\n" +
                            "如果你不想收到更新提醒，请移步至我->软件设置，取消勾选主界面提示更新。"
                    , updateButton = true, positiveListener = marketListener, negativeListener = webListener
                ).show(supportFragmentManager, "update")
            } else if (showWhenLatest) {
                // Posted to the main looper for the same reason as the failure toast, since this
                // still runs on the OkHttp thread.
                Handler(Looper.getMainLooper()).post {
                es.dmoral.toasty.Toasty.success(context, "已经是最新版本").show()
                }
            }
        } catch (e: Exception) {
            // Like a network failure, a failed check is reported only when asked for
            if (showWhenLatest) Handler(Looper.getMainLooper()).post {
            es.dmoral.toasty.Toasty.error(context, "$e 检查更新失败").show()
            }
        }
    }
}
