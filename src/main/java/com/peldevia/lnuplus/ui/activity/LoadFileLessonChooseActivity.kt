/*
 * Shows a list of class names and saves the lessons of the chosen class, then closes with a
 * result. A non-cancelable warning dialog appears first. A side bar of letters scrolls the list to
 * the first matching class. When the adapter reports a class's lessons through MapListCallback,
 * CourseSaver stores them with the view model's repository. Its success or failure reaches the
 * handler as message 1 or 2, which sets result 2 or RESULT_CANCELED and finishes. The toolbar
 * arrow and the back key also cancel.
 */
package com.peldevia.lnuplus.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.view.ids.ViewIds
import app.ui.adapter.ClassNameAdapter
import app.callback.LoginResultCallback
import app.callback.MapListCallback
import app.lesson.dialog.MessageDialog
import app.crypto.CourseSaver
import app.crypto.StatusBarUtils
import app.viewmodel.AccountViewModel
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.base.BaseActivity
import com.peldevia.lnuplus.view.WaveSideBarView

class LoadFileLessonChooseActivity : BaseActivity() {

    /**
     * Built in setupViews and read by the side-bar listener, so it exists before any letter can be
     * touched.
     */
    private lateinit var myAdapter: ClassNameAdapter
    /**
     * Assigned in onCreate before setupViews, so it is set by the time the save callback reads its
     * repository.
     */
    private lateinit var loginViewModel: AccountViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_school_and_class)
        // Scoped to this activity through ViewModelProvider, so the same instance survives
        // configuration changes.
        loginViewModel = ViewModelProvider(this).get(AccountViewModel::class.java)
        setupViews()
    }

    private fun setupViews() {
        title = "导入班级课表"
        StatusBarUtils.setStatusBarColor(this, color)
        // Shown once on every launch (a recreated screen keeps the one it restored) and not
        // cancelable; the button listener does nothing, so dismissing it is the only effect.
        if (supportFragmentManager.findFragmentByTag("loadWarn") == null) MessageDialog.newInstance(
            "请注意",
            resources.getString(R.string.load_warn),
            false,
            NoOpClickListener,
            null
        ).show(supportFragmentManager, "loadWarn")
        // The adapter delivers the chosen class's lessons as a list of string maps, which go
        // unchanged to CourseSaver.
        myAdapter = ClassNameAdapter(this, object : MapListCallback {
            override fun onMapListLoaded(myLessonList: ArrayList<Map<String, String>>) {
                CourseSaver.saveLessons(
                    loginViewModel.getRepository(),
                    object : LoginResultCallback {
                        override fun onSuccess() {
                            // Results go through the handler, so setResult and finish run on its
                            // looper whatever thread CourseSaver calls back on.
                            handler.sendEmptyMessage(1)
                        }

                        // The status text is not used, and every failure closes the screen as
                        // cancelled.
                        override fun onFailure(status: String) {
                            handler.sendEmptyMessage(2)
                        }
                    }, myLessonList
                )
            }
        })
        findViewById<RecyclerView>(ViewIds.load_recycler).apply {
            layoutManager = LinearLayoutManager(this@LoadFileLessonChooseActivity)
            addItemDecoration(DividerItemDecoration(this@LoadFileLessonChooseActivity, DividerItemDecoration.VERTICAL))
            adapter = myAdapter
        }
        findViewById<WaveSideBarView>(ViewIds.sidebar).setOnTouchLetterChangeListener(object :
            WaveSideBarView.OnTouchLetterChangeListener {
            override fun onLetterChange(letter: String) {
                val position = myAdapter.indexOfClassName(letter)
                if (position != -1) {
                    // scrollToPosition alone only brings the row into view, possibly at the bottom
                    // edge.
                    findViewById<RecyclerView>(ViewIds.load_recycler)
                        .scrollToPosition(position)
                    val layoutManager: LinearLayoutManager =
                        findViewById<RecyclerView>(ViewIds.load_recycler).layoutManager as LinearLayoutManager
                    // Offset 0 pins the row to the top, so touching a letter whose first class is
                    // row 40 puts row 40 at the top.
                    layoutManager.scrollToPositionWithOffset(position, 0)
                }
            }
        })
        getToolbar()?.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The same cancelled result as the back key and a failed save, so the caller can
                // handle these cases alike.
                setResult(Activity.RESULT_CANCELED)
                supportFinishAfterTransition()
            }
        })
    }

    // 1: lessons saved, 2: saving failed
    @SuppressLint("HandlerLeak")
    val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> {
                    // Result code 2 tells the caller the lessons were saved; RESULT_CANCELED is 0,
                    // so the two never clash.
                    setResult(2)
                    finish()
                }
                2 -> {
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Reacts only to the down event of the back key. Returning true consumes it, so the
        // default back handling does not run a second time.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_DOWN) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Used as the warning dialog's button listener. As a singleton object it holds no reference to
     * this activity.
     */
    internal object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) = Unit
    }
}
