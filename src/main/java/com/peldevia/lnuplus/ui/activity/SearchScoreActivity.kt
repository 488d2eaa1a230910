/*
 * Shows the user's scores once a login succeeds. fetchScores either opens LoginActivity with
 * request code 18 when no password is stored, or shows a loading dialog and runs LoginClient with
 * the decrypted stored password. Both routes end by sending message 1 to the handler: one from the
 * login callback, the other from onActivityResult with result code 2. The handler then attaches a
 * layout manager and a ScoreAdapter to the score list. onDestroy empties the list held in
 * ScoreData.
 */
package com.peldevia.lnuplus.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.peldevia.lnuplus.R
import app.ui.adapter.ScoreAdapter
import com.peldevia.lnuplus.base.BaseActivity
import app.callback.LoginResultCallback
import app.lesson.dialog.CustomViewDialog
import com.peldevia.lnuplus.model.ScoreData
import app.network.LoginClient
import app.crypto.CryptoUtil
import app.crypto.StatusBarUtils
import app.viewmodel.AccountViewModel
import androidx.recyclerview.widget.RecyclerView
import es.dmoral.toasty.Toasty

class SearchScoreActivity : BaseActivity() {
    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Only message 1 sets up the list, and any other message is ignored. Each repeated 1
            // builds a new layout manager and adapter.
            if (1 == msg.what) {
                findViewById<RecyclerView>(R.id.score_recycler).setLayoutManager(LinearLayoutManager(this@SearchScoreActivity))
                findViewById<RecyclerView>(R.id.score_recycler).setAdapter(ScoreAdapter(this@SearchScoreActivity))
            }
        }
    }

    fun getHandler(): Handler {
        return handler
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 18 is the request code fetchScores uses when it opens LoginActivity. Result 0
        // (RESULT_CANCELED) closes this screen, 2 shows the scores, and any other result leaves
        // the list unset.
        if (requestCode == 18) {
            if (resultCode == 0) finish() else if (resultCode == 2) {
                getHandler().sendEmptyMessage(1)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_score)

        viewModel =
            ViewModelProvider(this).get(AccountViewModel::class.java)
        fetchScores()
    }

    private lateinit var viewModel: AccountViewModel
    fun fetchScores() {
        StatusBarUtils.setStatusBarColor(this, color)
        title = "成绩查询"
        // A null or blank stored password means login has to happen first, and its outcome arrives
        // in onActivityResult.
        if (viewModel.getPassword().isNullOrBlank()) {
            startActivityForResult(
                Intent(this, LoginActivity::class.java).putExtra(
                    "score", true
                ), 18
            )
        } else {
            val view: View = LayoutInflater.from(this).inflate(R.layout.progress_layout, null, false)
            val tips: TextView = view.findViewById(R.id.progress_text)
            tips.setText("玩命加载中~")
            val dialog: CustomViewDialog = CustomViewDialog.newInstance(view, "正在登录", false, null, null)
            dialog.show(supportFragmentManager, "loading")
            // The user number must be non-null or the !! throws. The stored password is hex text,
            // decrypted with a key from string resources before it is passed on.
            LoginClient(
                viewModel.getUserNo()!!,
                CryptoUtil.decryptFromHex(viewModel.getPassword(), resources.getString(R.string.pw)),
                object : LoginResultCallback {
                    override fun onSuccess() {
                        dialog.dismiss()
                        // Goes through the handler instead of touching views directly, so the list
                        // setup runs on the UI thread whichever thread calls onSuccess.
                        getHandler().sendEmptyMessage(1)
                    }

                    override fun onFailure(status: String) {
                        // Called off the main thread, so the toast is posted to it
                        runOnUiThread {
                        dialog.dismiss()
                        Toasty.error(
                            this@SearchScoreActivity,
                            status, Toast.LENGTH_SHORT
                        ).show()
                        }
                    }
                })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The null check keeps the !! from throwing when no score list exists.
        if (ScoreData.scoreList != null) {
            ScoreData.scoreList!!.clear()
        }
        findViewById<RecyclerView>(R.id.score_recycler).removeAllViews()
    }
}
