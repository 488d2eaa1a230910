package app.shared.core.ui.listener

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import app.callback.LoginResultCallback
import app.crypto.CryptoUtil
import app.lesson.dialog.CustomViewDialog
import app.network.LoginClient
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.ui.activity.ScoreLoginActivity
import es.dmoral.toasty.Toasty

/**
 * ScoreLoginActivity's login button: with the agreement ticked, logs in to the academic system and
 * reads the scores (LoginClient), keeps the student number and, if "remember" is ticked, the
 * encrypted password, and closes with result 2.
 */
class ScoreLoginFabListener(private val activity: ScoreLoginActivity, private val loadingDialog: CustomViewDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        // Nothing is sent and no loading dialog is shown until the agreement box is ticked.
        if (!(activity.findCachedView(R.id.checkBox_agree) as CheckBox).isChecked) {
            Toasty.info(activity, "请仔细阅读上方《用户协议》后勾选“同意用户协议”按钮").show()
            return
        }
        // Both fields are sent exactly as typed, with no trimming and no empty check here.
        val sno = (activity.findCachedView(R.id.edit_sno) as EditText).text.toString()
        val password = (activity.findCachedView(R.id.edit_password) as EditText).text.toString()
        // Shown before the request starts, and dismissed on both outcomes.
        loadingDialog.show(activity.supportFragmentManager, "loading")
        LoginClient(sno, password, object : LoginResultCallback {
            override fun onSuccess() {
                // Called off the main thread, so the UI work and the toast are posted to it
                activity.runOnUiThread {
                loadingDialog.dismiss()
                val viewModel = ScoreLoginActivity.getViewModel(activity)
                viewModel.setUserNo(sno)
                if ((activity.findCachedView(R.id.checkBox_remember) as CheckBox).isChecked) {
                    // Only the hex-encrypted form is stored, using the pw string resource as key.
                    // When remember is unticked, any earlier password is cleared.
                    viewModel.setPassword(CryptoUtil.encryptToHex(password, activity.resources.getString(R.string.pw)))
                } else {
                    viewModel.setPassword("")
                }
                Toasty.success(activity, "登录成功", Toast.LENGTH_SHORT).show()
                // Result 2 tells the caller that the login succeeded.
                activity.setResult(2)
                activity.finish()
                }
            }

            override fun onFailure(message: String) {
                activity.runOnUiThread {
                loadingDialog.dismiss()
                Toasty.error(activity, message, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
}
