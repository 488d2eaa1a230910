/*
 * Lets the user import a class timetable from a file. onCreate sets the layout, the status bar
 * colour and a warning dialog, then wires a class-name list, a letter side bar and the toolbar's
 * back button to listener objects, each given this activity. Outcomes come back as messages to the
 * handler, which getHandler exposes. Message 1 shows a success toast and finishes with result code
 * 19. Message 2 finishes with RESULT_CANCELED. The back key also finishes cancelled. Views are
 * looked up through findCachedView, which memoises findViewById.
 */
package com.peldevia.lnuplus.ui.activity;

import app.ui.adapter.ClassNameAdapter;
import com.peldevia.lnuplus.base.BaseActivity;
import app.lesson.dialog.MessageDialog;
import app.shared.core.ui.listener.LessonFileClickListener;
import app.shared.core.ui.listener.LoadFileBackListener;
import app.shared.core.ui.listener.SideBarLetterListener;
import app.viewmodel.AccountViewModel;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldevia.lnuplus.R;
import com.peldevia.lnuplus.view.WaveSideBarView;

import java.util.HashMap;

import es.dmoral.toasty.Toasty;

/**
 * 从文件获取班级课表
 */
public final class LoadFileLessonChoose extends BaseActivity {

    public ClassNameAdapter adapter;

    public AccountViewModel viewModel;
    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message == null) {
                throw null;
            } else {
                super.handleMessage(message);
                // 1: 解析成功；2: 不带结果返回
                switch(message.what) {
                    // Result code 19 is what the calling screen receives when parsing succeeded.
                    case 1:
                        Toasty.success(LoadFileLessonChoose.this, "解析成功~").show();
                        LoadFileLessonChoose.this.setResult(19);
                        (LoadFileLessonChoose.this).finish();
                        break;
                    // Any other what value is ignored and leaves the screen open.
                    case 2:
                        (LoadFileLessonChoose.this).setResult(RESULT_CANCELED);
                        (LoadFileLessonChoose.this).finish();
                }

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_school_and_class);
        this.viewModel = new ViewModelProvider(this).get(AccountViewModel.class);
        setTitle("导入班级课表");
        // getColor() is a no-argument helper from BaseActivity. Its value is applied at 108, only
        // after the system-bar flags are set.
        int statusColor = getColor();
        // 绘制系统栏背景并取消半透明状态栏
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        this.getWindow().setStatusBarColor(statusColor);

        String warnMsg = getResources().getString(R.string.load_warn);
        // The warning is shown on creation, before the list is populated; a recreated screen keeps
        // the one it restored.
        if (getSupportFragmentManager().findFragmentByTag("loadWarn") == null) {
            MessageDialog.Companion.newInstance("请注意", warnMsg, false, DismissClickListener.INSTANCE, null).show(getSupportFragmentManager(),"loadWarn");
        }

        // The click listener gets this activity, so it can use the public adapter, viewModel and
        // handler.
        this.adapter = new ClassNameAdapter(this, new LessonFileClickListener(this));
        RecyclerView recyclerView = (RecyclerView) this.findCachedView(R.id.load_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        recyclerView.setAdapter(this.adapter);

        ((WaveSideBarView) this.findCachedView(R.id.sidebar)).setOnTouchLetterChangeListener(new SideBarLetterListener(this));
        Toolbar toolbar = this.getToolbar();
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new LoadFileBackListener(this));
        }

    }

    public final Handler getHandler() {
        return this.handler;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the down event of the back key is consumed, by finishing cancelled. A null event,
        // or any other key, goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.setResult(RESULT_CANCELED);
            this.finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Lazily created map from view id to View. It is filled by findCachedView.
     */
    public HashMap findViewCache;

    /**
     * For example, the first call for R.id.sidebar runs findViewById and stores the view under
     * that id, and later calls return the stored view. If findViewById returns null, that null is
     * stored, so get yields null again and the lookup is repeated on the next call.
     */
    public View findCachedView(int id) {
        if (this.findViewCache == null) {
            this.findViewCache = new HashMap();
        }

        View view = (View)this.findViewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.findViewCache.put(id, view);
        }

        return view;
    }
}
