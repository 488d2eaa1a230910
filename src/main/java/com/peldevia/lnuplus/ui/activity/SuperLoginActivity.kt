/*
 * Logs a user in through one of two back ends, then offers the returned terms in a single-choice
 * dialog and imports the chosen term's timetable before finishing with a result code. A non-null
 * "qingguo" intent extra selects QingGuoApi.loadTerms, which returns the terms and user that are
 * stored in fields; otherwise SchoolApi.login runs and the terms are read from
 * SuperData.superList. Either success callback posts message 2 or 1 to handler, which builds the
 * term dialog and keeps it in dialog. onCreate must set the layout and viewModel before setupViews
 * runs, because the click handler and callbacks use both.
 */
package com.peldevia.lnuplus.ui.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.base.BaseActivity
import app.callback.LoginResultCallback
import app.callback.UserTimetableCallback
import app.lesson.dialog.CustomViewDialog
import com.peldevia.lnuplus.model.QingGuoUserBean
import com.peldevia.lnuplus.model.QingGuoXueQiBean
import com.peldevia.lnuplus.model.SuperData
import app.network.QingGuoApi
import app.network.SchoolApi
import app.crypto.DialogHelper
import app.crypto.StatusBarUtils
import app.viewmodel.AccountViewModel
import es.dmoral.toasty.Toasty

class SuperLoginActivity : BaseActivity() {

    /**
     * Assigned in onCreate before setupViews. Import callbacks write the daily lesson count, the
     * lesson times and the user label through it.
     */
    lateinit var viewModel: AccountViewModel

    /**
     * Set only in the loadTerms success callback, just before message 2 is sent. Reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var qingGuoXueQiList:List<QingGuoXueQiBean>
    /**
     * Passed to QingGuoApi.loadTimetable together with the chosen term's dm.
     */
    private lateinit var userBean: QingGuoUserBean

    /**
     * Null selects the SchoolApi path. Any non-null value, even an empty one, selects the
     * QingGuoApi path and is passed to loadTerms.
     */
    private var qingGuo:String?=null

    /**
     * Holds the term dialog that was shown last, replaced on every message. It is dismissed on
     * import success and failure, and again in onDestroy.
     */
    private var dialog: AlertDialog? =null

    @SuppressLint("HandlerLeak")
    val handler = object :Handler(){
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when(msg.what){
                1->{
                    // Labels keep superList's order, so the tapped index which indexes superList
                    // directly. For example, beginYear 2021 and term 2 gives "2021年 第2学期".
                    val termList = Array(SuperData.superList.size) {""}
                    for(i in SuperData.superList.indices)
                        termList[i]="${SuperData.superList[i].beginYear}年 第${SuperData.superList[i].term}学期"
                    val builder=MaterialAlertDialogBuilder(this@SuperLoginActivity)
                    builder.apply {
                        setTitle("请选择导入的学期")
                        // A checked item of -1 preselects nothing. Tapping any row starts the
                        // import at once, with no confirm button.
                        setSingleChoiceItems(termList,-1){ _, which ->
                            val schoolApi=SchoolApi()
                            schoolApi.loadCourses(which, object : LoginResultCallback{
                                override fun onSuccess() {
                                    // With the "test" extra set, the loaded superLessonList is
                                    // only shown as text. Nothing is saved through viewModel,
                                    // SuperData is not cleared and the activity stays open.
                                    if (intent.getBooleanExtra("test",false)){
                                        DialogHelper.showDialog(
                                            this@SuperLoginActivity,supportFragmentManager,
                                            false, SuperData.superLessonList.toString(),
                                            null
                                        )
                                    }else{
                                        // The lesson times are applied only when the term's time
                                        // string is non-empty; otherwise the stored times are left
                                        // unchanged.
                                        viewModel.setEveryDayCount(SuperData.superList[which].maxCount)
                                        if (SuperData.superList[which].time.isNotEmpty())
                                            viewModel.setLessonTime(SuperData.superList[which].time)
                                        dialog!!.dismiss()
                                        viewModel.setUserNo("超表用户")
                                        // Result code 2 marks a finished SchoolApi import, while
                                        // the other path uses 25.
                                        setResult(2)
                                        // The lists are cleared only after superList[which] has
                                        // been read above. Clearing them earlier would make that
                                        // index fail.
                                        SuperData.superLessonList.clear()
                                        SuperData.superList.clear()
                                        finish()
                                    }
                                }

                                override fun onFailure(status: String) {
                                    // Called off the main thread, so the toast is posted to it
                                    runOnUiThread {
                                    // Failure also clears both shared lists, so a retry has to log
                                    // in again before superList is refilled.
                                    dialog!!.dismiss()
                                    SuperData.superLessonList.clear()
                                    SuperData.superList.clear()
                                    Toasty.error(this@SuperLoginActivity,status,Toast.LENGTH_SHORT).show()
                                    }
                                }
                            },viewModel.getRepository(),this@SuperLoginActivity,supportFragmentManager)
                        }

                    }

                    dialog=builder.create()
                    dialog!!.show()
                }
                2->{
                    // Each label is the term's mc, and the dm at the same index is the value sent
                    // to loadTimetable.
                    val termList = Array(qingGuoXueQiList.size) {""}
                    for(i in qingGuoXueQiList.indices)
                        termList[i]=qingGuoXueQiList[i].mc
                    val builder=MaterialAlertDialogBuilder(this@SuperLoginActivity)
                    builder.apply {
                        setTitle("请选择导入的学期")
                        setSingleChoiceItems(termList,-1){ _, which ->
                            val loadingView: View = LayoutInflater.from(this@SuperLoginActivity).inflate(R.layout.loading, null, false)
                            // A new loading dialog is created for each tap and is dismissed in
                            // both callbacks below.
                            val loading = CustomViewDialog.newInstance(loadingView, "正在解析", false, null, null)
                            loading.show(supportFragmentManager,"")
                            val dm=qingGuoXueQiList[which].dm
                            QingGuoApi.loadTimetable(dm,userBean,
                                object : LoginResultCallback{
                                    override fun onSuccess() {
                                        loading.dismissLoading()
                                        dialog!!.dismiss()
                                        viewModel.setUserNo("青果用户")
                                        // Result code 25 marks a finished QingGuoApi import.
                                        setResult(25)
                                        finish()
                                    }

                                    // Mirrors the other failure paths: called off the main
                                    // thread, so the toast is posted to it.
                                    override fun onFailure(status: String) {
                                        // qingGuoXueQiList and userBean are kept, but the term
                                        // dialog is closed, so choosing again starts from the
                                        // login button.
                                        runOnUiThread {
                                        loading.dismissLoading()
                                        dialog!!.dismiss()
                                        Toasty.error(this@SuperLoginActivity,status,Toast.LENGTH_SHORT).show()
                                        }
                                    }

                                },this@SuperLoginActivity,supportFragmentManager)
                        }

                    }

                    dialog=builder.create()
                    dialog!!.show()
                }
            }
        }
    }

    fun setupViews() {
        title="登录"
        StatusBarUtils.setStatusBarColor(this, color)
        if (isNight){
            findViewById<TextView>(R.id.textView_super).setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.textView_appname).setTextColor(Color.WHITE)
        }

        qingGuo=intent.getStringExtra("qingguo")
        if (qingGuo!=null){
            findViewById<TextView>(R.id.textView_super).text="青果"
        }
        // One loading dialog is created per setupViews call and reused for every valid click. Each
        // login callback dismisses it.
        val loadingView:View=LayoutInflater.from(this).inflate(R.layout.loading,null,false)
        val loading=CustomViewDialog.newInstance(loadingView,"正在登录",false,null,null)
        findViewById<ExtendedFloatingActionButton>(R.id.fab_to_login).setOnClickListener {
            // Only emptiness is checked, so a value made only of spaces passes. An empty account
            // is reported before the password is checked.
            if (findViewById<AppCompatEditText>(R.id.edit_sno).text.toString().isEmpty()){
                findViewById<TextInputLayout>(R.id.tip_sno).error="请输入正确的账号"
                findViewById<TextInputLayout>(R.id.tip_sno).isErrorEnabled=true
            }else if (findViewById<AppCompatEditText>(R.id.edit_password).text.toString().isEmpty()){
                findViewById<TextInputLayout>(R.id.tip_sno).isErrorEnabled=false
                findViewById<TextInputLayout>(R.id.tip_password).error="请输入的密码"
                findViewById<TextInputLayout>(R.id.tip_password).isErrorEnabled=true
            }else{
                val fab: ExtendedFloatingActionButton =findViewById(R.id.fab_to_login)
                StatusBarUtils.setButtonLoading(this, fab)
                loading.show(supportFragmentManager, "loading")
                findViewById<TextInputLayout>(R.id.tip_password).isErrorEnabled=false
                if (qingGuo!=null){
                    QingGuoApi.loadTerms(qingGuo!!,findViewById<AppCompatEditText>(R.id.edit_sno).text.toString(),
                        findViewById<AppCompatEditText>(R.id.edit_password).text.toString(),object :
                            UserTimetableCallback {
                            override fun onSuccess(xueqis: List<QingGuoXueQiBean>,user:QingGuoUserBean) {
                                loading.dismissLoading()
                                // Both fields are stored before message 2 is sent, because the
                                // handler reads them when it builds the dialog.
                                qingGuoXueQiList=xueqis
                                userBean=user
                                // Sending a message moves dialog creation to the main looper,
                                // whichever thread this callback runs on.
                                handler.sendEmptyMessage(2)
                            }

                            override fun onFailure(message: String) {
                                runOnUiThread {
                                loading.dismissLoading()
                                Toasty.error(this@SuperLoginActivity,message,Toast.LENGTH_SHORT).show()
                                }
                            }

                        })
                }else{
                    val schoolApi = SchoolApi()
                    schoolApi.login(findViewById<AppCompatEditText>(R.id.edit_sno).text.toString(),
                        findViewById<AppCompatEditText>(R.id.edit_password).text.toString(),
                        object : LoginResultCallback {
                            override fun onSuccess() {
                                loading.dismissLoading()
                                // Message 1 builds its dialog from SuperData.superList as it
                                // stands when the handler runs.
                                handler.sendEmptyMessage(1)
                            }

                            override fun onFailure(status: String) {
                                runOnUiThread {
                                loading.dismissLoading()
                                Toasty.error(this@SuperLoginActivity,status,Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
                }

            }
        }
        // Toolbar navigation returns RESULT_CANCELED and finishes through the transition.
        getToolbar()?.setNavigationOnClickListener{
            setResult(RESULT_CANCELED)
            supportFinishAfterTransition()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_super_login)
        // The view model is scoped to this activity, so it is shared by every callback in this
        // class.
        viewModel = ViewModelProvider(this).get(
            AccountViewModel::class.java
        )
        setupViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps a term dialog that is still open from staying attached to the
        // destroyed activity's window.
        dialog?.dismiss()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only a back-key press on ACTION_DOWN is consumed; it cancels and finishes without a
        // transition. Every other key or action goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_DOWN) {
            setResult(RESULT_CANCELED)
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
