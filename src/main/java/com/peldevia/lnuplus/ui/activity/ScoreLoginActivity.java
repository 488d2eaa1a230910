/*
 * Score-system login screen. onCreate sets the layout, title and status bar, and builds an unshown
 * loading dialog that is handed to the login button's listener. It fills the student-number field
 * from AccountViewModel. It wires the agreement text and the toolbar back button to
 * ScoreLoginClickListener, distinguished by an action code: 0 for the text, 1 for the toolbar. The
 * back key finishes with RESULT_CANCELED.
 */
package com.peldevia.lnuplus.ui.activity;

import com.peldevia.lnuplus.base.BaseActivity;
import app.lesson.dialog.CustomViewDialog;
import app.shared.core.ui.listener.ScoreLoginClickListener;
import app.shared.core.ui.listener.ScoreLoginFabListener;
import app.viewmodel.AccountViewModel;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.peldevia.lnuplus.R;

import java.util.HashMap;

import kotlin.text.StringsKt;

public final class ScoreLoginActivity extends BaseActivity {
    public AccountViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login);
        this.viewModel = new ViewModelProvider(this).get(AccountViewModel.class);
        setTitle("登录");
        int statusColor = getColor();
        // 绘制系统栏背景并取消半透明状态栏
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        this.getWindow().setStatusBarColor(statusColor);


        // The progress view is inflated with no parent, so it can become the content of the dialog
        // built at 209.
        View view = LayoutInflater.from(this).inflate(R.layout.progress_layout, null, false);
        TextView progressText = view.findViewById(R.id.progress_text);
        progressText.setText("玩命加载中~");
        // The dialog is only created here. Showing and dismissing it is left to
        // ScoreLoginFabListener.
        CustomViewDialog loadingDialog = CustomViewDialog.Companion.newInstance(view, "正在登录", false, null, null);

        // 第一个参数选择监听器执行的动作
        this.findCachedView(R.id.textView_agree).setOnClickListener(new ScoreLoginClickListener(0, this));
        // getUserNo comes from the ViewModel, so its value is read afresh each time onCreate runs.
        String sno = this.viewModel.getUserNo();
        if (!StringsKt.isBlank(sno)) {
            ((EditText)this.findCachedView(R.id.edit_sno)).setText(sno);
        }

        ((EditText)this.findCachedView(R.id.edit_sno)).setText(this.viewModel.getUserNo());
        this.findCachedView(R.id.fab_to_login).setOnClickListener(new ScoreLoginFabListener(this, loadingDialog));
        Toolbar toolbar = this.getToolbar();
        if (toolbar != null) {
            // Action code 1 selects the toolbar-navigation behaviour of the shared listener class.
            toolbar.setNavigationOnClickListener(new ScoreLoginClickListener(1, this));
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.setResult(RESULT_CANCELED);
            this.finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public HashMap findViewCache;

    /**
     * Same memoising lookup as in LoadFileLessonChoose: the first call per id stores the
     * findViewById result, and a null result is looked up again on the next call.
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

    /**
     * Static accessor that reads the public viewModel field of the given activity.
     */
    public static final AccountViewModel getViewModel(ScoreLoginActivity activity) {
        return activity.viewModel;
    }
}
