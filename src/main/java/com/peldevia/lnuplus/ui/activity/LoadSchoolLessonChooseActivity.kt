/*
 * Lets the user pick a school from a list, loading the list from QingGuoApi first when the launch
 * flag asks for it. On the loading path, a dialog stays up while the request runs. Each returned
 * school becomes a four-string row in schoolRows. The views are built only afterwards, through
 * handler message 1, because the adapter takes that same list. Without the flag, the views are
 * built at once from schoolRows as it stands. A side bar of letters scrolls the list, and a result
 * of 25 for REQ_FILE_LOAD is passed up as 2.
 */
package com.peldevia.lnuplus.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.view.ids.ViewIds
import app.ui.adapter.SchoolAdapter
import app.callback.SchoolListCallback
import app.lesson.dialog.CustomViewDialog
import app.network.QingGuoApi
import app.crypto.StatusBarUtils
import app.viewmodel.AccountViewModel
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.base.BaseActivity
import com.peldevia.lnuplus.model.QingGuoSchoolBean
import com.peldevia.lnuplus.view.WaveSideBarView

/**
 * Lets the user pick a school, either from a list loaded from QingGuoApi or from the rows already
 * in schoolRows.
 */
class LoadSchoolLessonChooseActivity : BaseActivity() {

    private lateinit var myAdapter: SchoolAdapter
    /**
     * Each row holds xxmc, pinyin, xxdm and the marker "QG", in that order. The adapter receives
     * this same list, so rows must be added before setupViews runs.
     */
    private val schoolRows = arrayListOf<ArrayList<String>>()

    companion object {
        // 0x18 is 24, the request code that onActivityResult checks.
        private const val REQ_FILE_LOAD = 0x18
        const val QING_GUO = "is_qg"

        // Launches from a fragment, so the result comes back to that fragment's onActivityResult
        // under the caller's own requestCode.
        fun start(fragment: Fragment, isQingGuo: Boolean, requestCode: Int) {
            val i = Intent(fragment.activity, LoadSchoolLessonChooseActivity::class.java)
            i.putExtra(QING_GUO, isQingGuo)
            fragment.startActivityForResult(i, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_school_and_class)
        val loginViewModel = ViewModelProvider(this).get(AccountViewModel::class.java)
        // A missing extra defaults to true, so a plain launch takes the network path.
        if (intent.getBooleanExtra(QING_GUO, true)) loadSchools() else setupViews()
    }

    private fun setupViews() {
        title = "选择院校"
        StatusBarUtils.setStatusBarColor(this, color)
        // Passes the launch flag with the same default of true as onCreate, so the adapter and the
        // chosen path agree.
        myAdapter = SchoolAdapter(
            this,
            schoolRows,
            intent.getBooleanExtra(QING_GUO, true)
        )

        findViewById<RecyclerView>(ViewIds.load_recycler).apply {
            layoutManager = LinearLayoutManager(this@LoadSchoolLessonChooseActivity)
            addItemDecoration(DividerItemDecoration(this@LoadSchoolLessonChooseActivity, DividerItemDecoration.VERTICAL))
            adapter = myAdapter
        }
        findViewById<WaveSideBarView>(ViewIds.sidebar).setOnTouchLetterChangeListener(object :
            WaveSideBarView.OnTouchLetterChangeListener {
            override fun onLetterChange(letter: String) {
                val position = myAdapter.findPosition(letter)
                if (position != -1) {
                    // Brings the first school for the letter into view, possibly at the bottom
                    // edge.
                    findViewById<RecyclerView>(ViewIds.load_recycler).scrollToPosition(
                        position
                    )
                    val layoutManager: LinearLayoutManager =
                        findViewById<RecyclerView>(ViewIds.load_recycler).layoutManager as LinearLayoutManager
                    // Offset 0 then pins that row to the top of the list.
                    layoutManager.scrollToPositionWithOffset(position, 0)
                }
            }
        })
        // No result is set here, so the caller receives the activity's default, RESULT_CANCELED.
        getToolbar()?.setNavigationOnClickListener {
            supportFinishAfterTransition()
        }
    }

    private fun loadSchools() {
        // Shown before the request and dismissed in the callback, so it covers the whole wait.
        val loadDialog = CustomViewDialog.newInstance(
            LayoutInflater.from(this).inflate(
                R.layout.dialog_loading,
                null,
                false
            ), "请稍后", false, null, null
        )
        loadDialog.show(supportFragmentManager, "")
        QingGuoApi.loadSchools(object : SchoolListCallback {
            override fun onSchoolsLoaded(schools: List<QingGuoSchoolBean>) {
                // An empty response adds no rows, but the list is still built, just empty.
                for (s in schools) {
                    val arrayList = ArrayList<String>()
                    arrayList.add(s.xxmc)
                    arrayList.add(s.pinyin)
                    arrayList.add(s.xxdm)
                    arrayList.add("QG")
                    schoolRows.add(arrayList)
                }
                loadDialog.dismiss()
                // setupViews runs on the handler's looper, whatever thread the callback arrives
                // on.
                handler.sendEmptyMessage(1)
            }
        })
    }

    // 1: school list loaded, views can be built
    @SuppressLint("HandlerLeak")
    val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Any other message code is ignored.
            if (1 == msg.what) {
                setupViews()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the request code and result 25 must match. The success is then passed to this
        // screen's caller as 2, and any other result leaves the screen open.
        if (requestCode == REQ_FILE_LOAD && resultCode == 25) {
            setResult(2)
            finish()
        }
    }
}
