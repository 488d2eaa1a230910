/*
 * Runs the login screen: it fills the student number and saved password from AccountViewModel,
 * then the login button checks the agreement box, number and password in turn before starting a
 * request. The intent's "score" extra picks between LoginClient and TimetableLoader, and both
 * report through LoginResultCallback. On success the number is saved and the password is stored
 * encrypted or cleared. The activity then finishes with result 2, while a failure only shows the
 * status text. onCreate must set the layout and view model before initLoginView, because that
 * method reads both.
 */
package com.peldevia.lnuplus.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.ViewModelProvider

import com.peldevia.lnuplus.R
import app.callback.LoginResultCallback
import app.network.LoginClient
import app.network.TimetableLoader
import app.crypto.CryptoUtil
import app.crypto.StatusBarUtils
import app.lesson.dialog.CustomViewDialog
import app.lesson.dialog.MessageDialog
import app.viewmodel.AccountViewModel

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.peldevia.lnuplus.base.BaseActivity

import es.dmoral.toasty.Toasty

class LoginActivity : BaseActivity() {
  /**
   * Assigned in onCreate before initLoginView runs, so every use below sees an initialized value.
   */
  private lateinit var  viewModel: AccountViewModel
  fun initLoginView(){
    setTitle("登录")
    StatusBarUtils.setStatusBarColor(this,color)
    if (isNight){
    findViewById<TextView>(R.id.textView_super).setTextColor(Color.WHITE)
    findViewById<TextView>(R.id.textView_appname).setTextColor(Color.WHITE)
    }
    // One loading dialog is built per screen setup and reused by every button press; it is shown
    // before a request starts and dismissed in each callback.
    val view = LayoutInflater.from(this).inflate(R.layout.view_loading,null,false)
    val loadingDialog = CustomViewDialog.newInstance(view,"正在登录",true,null,null)
    findViewById<TextView>(R.id.textView_agree).apply {
      setOnClickListener {
        MessageDialog.newInstance("Shine课程表用户协议",this@LoginActivity.resources.getString(R.string.agree),false, DismissClickListener, null).show(supportFragmentManager,"agree")
      }
    }
    // Both stored values are asserted non-null with !!, and a blank value leaves the matching
    // field untouched.
    val no = viewModel.getUserNo()
    val psw = viewModel.getPassword()
    if (no!!.isNotBlank()) {
      findViewById<AppCompatEditText>(R.id.edit_sno).setText(no)
    }
    // The stored password is hex ciphertext and is decrypted with the same string resource key
    // that encryptToHex uses on success.
    if (psw!!.isNotBlank()) {
      findViewById<AppCompatEditText>(R.id.edit_password)
        .setText(CryptoUtil.decryptFromHex(psw ,resources.getString(R.string.pw)))
    }
    // This write is unconditional, so the number field ends up holding the stored value even when
    // it is blank.
    findViewById<AppCompatEditText>(R.id.edit_sno).setText(viewModel.getUserNo())
    findViewById<ExtendedFloatingActionButton>(R.id.fab_to_login).setOnClickListener {
      val checkBoxAgree = findViewById<CheckBox>(R.id.checkBox_agree)
      // The checks run in order (agreement, then number, then password), and the first failing one
      // stops the attempt with no request made.
      if (!checkBoxAgree.isChecked){
        Toasty.info(this,"请仔细阅读上方《用户协议》后勾选“同意用户协议”按钮").show()
      }else{
          if (findViewById<AppCompatEditText>(R.id.edit_sno).text.toString().isEmpty()) {
              findViewById<TextInputLayout>(R.id.tip_sno).error = "请输入的学号"
              findViewById<TextInputLayout>(R.id.tip_sno).isErrorEnabled = true
          }else{
            if (findViewById<AppCompatEditText>(R.id.edit_password).text.toString().isEmpty()) {
                // This clears a number error left over from an earlier attempt, now that the
                // number is filled in.
                findViewById<TextInputLayout>(R.id.tip_sno).isErrorEnabled = false
                findViewById<TextInputLayout>(R.id.tip_password).error = "请输入的密码"
                findViewById<TextInputLayout>(R.id.tip_password).isErrorEnabled = true
            }else{
                StatusBarUtils.hideKeyboard(this, findViewById(R.id.fab_to_login))
                loadingDialog.show(supportFragmentManager,"loading")
                findViewById<TextInputLayout>(R.id.tip_password).isErrorEnabled = false
                // The extra defaults to false, so a caller that does not set it gets the
                // TimetableLoader path, which is also given the repository.
                if (intent.getBooleanExtra("score",false)) {
                    // The constructed client is not kept; the callback object is the only route
                    // back to this screen.
                    LoginClient(
                        findViewById<AppCompatEditText>(R.id.edit_sno).text.toString(),
                        findViewById<AppCompatEditText>(R.id.edit_password).text.toString(),
                        object :LoginResultCallback{
                         override fun onSuccess() {
                           // Called off the main thread, so the UI work and the toast are posted to it
                           runOnUiThread {
                           loadingDialog.dismiss()
                           viewModel.setUserNo(findViewById<AppCompatEditText>(R.id.edit_sno).text.toString())
                           // With "remember" unchecked an empty string is stored, which the blank
                           // check on the next launch skips, leaving the password field empty.
                           if (findViewById<CheckBox>(R.id.checkBox_remember).isChecked) {
                               viewModel.setPassword(CryptoUtil.encryptToHex(
                                findViewById<AppCompatEditText>(R.id.edit_password).text.toString(),
                                   resources.getString(R.string.pw)))
                           }else{
                             viewModel.setPassword("")
                           }
                           Toasty.success(this@LoginActivity,"登录成功",Toast.LENGTH_SHORT).show()
                           // Result code 2 tells the caller the login succeeded; onActivityResult
                           // forwards the same code.
                           setResult(2)
                           finish()
                           }
                         }

                         override fun onFailure(status: String) {
                           runOnUiThread {
                           loadingDialog.dismiss()
                           Toasty.error(this@LoginActivity,status,Toast.LENGTH_SHORT).show()
                           }
                         }
                       })
                }else{
                    TimetableLoader(
                        viewModel.getRepository(), findViewById<AppCompatEditText>(R.id.edit_sno).text.toString(),findViewById<AppCompatEditText>(R.id.edit_password).text.toString(),
                        object :LoginResultCallback{
                         // Unlike the other success path, this one neither posts to the main
                         // thread nor shows a toast.
                         override fun onSuccess() {
                           loadingDialog.dismiss()
                           viewModel.setUserNo(findViewById<AppCompatEditText>(R.id.edit_sno).text.toString())
                           if (findViewById<CheckBox>(R.id.checkBox_remember).isChecked) {
                               viewModel.setPassword(CryptoUtil.encryptToHex(
                                findViewById<AppCompatEditText>(R.id.edit_password).text.toString(),
                                   resources.getString(R.string.pw)))
                           }else{
                             viewModel.setPassword("")
                           }
                           setResult(2)
                           finish()

                         }

                         // Failure only dismisses the loading dialog and shows the status, so the
                         // user can edit and press the button again.
                         override fun onFailure(status: String) {
                           runOnUiThread {
                           loadingDialog.dismiss()
                           Toasty.error(this@LoginActivity,status,Toast.LENGTH_SHORT).show()
                           }
                         }
                       })
                }
            }
          }
      }
    }
    // getToolbar may return null, and in that case no navigation listener is set.
    getToolbar()?.setNavigationOnClickListener {
      setResult(RESULT_CANCELED)
      supportFinishAfterTransition()
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // For request code 2, result 2 or 0 (0 is the value of RESULT_CANCELED) is passed on to this
    // activity's caller and the screen closes; any other result leaves it open.
    if (requestCode == 2){
      when(resultCode){
        2 -> {
          setResult(2)
          finish()
        }
        0 -> {
          setResult(0)
          finish()
        }
      }
    }
  }
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_login)
    viewModel = ViewModelProvider(this).get(AccountViewModel::class.java)
    initLoginView()
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    // Only the key-down of BACK is handled, and returning true consumes it; a null event fails the
    // action check and falls through to super.
    return if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_DOWN){
      setResult(RESULT_CANCELED)
      finish()
      true
    }else{
      super.onKeyDown(keyCode, event)
    }
  }

}
