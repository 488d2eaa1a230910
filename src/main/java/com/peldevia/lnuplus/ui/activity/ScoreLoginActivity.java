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
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.peldevia.lnuplus.R;

import java.util.HashMap;

import kotlin.text.StringsKt;

public final class ScoreLoginActivity extends BaseActivity {
    public AccountViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model comes from the activity's ViewModelProvider, so it outlives configuration
        // changes.
        this.setContentView(2131492899);
        ViewModel model = (new ViewModelProvider(this)).get(AccountViewModel.class);
        this.viewModel = (AccountViewModel)model;
        setTitle("登录");
        int statusColor = getColor();
        // 绘制系统栏背景并取消半透明状态栏
        this.getWindow().addFlags(Integer.MIN_VALUE);
        // This is the same status bar setup as the lesson import screen. Both flags are needed for
        // the colour to show.
        this.getWindow().clearFlags(67108864);
        Window window = this.getWindow();
        window.setStatusBarColor(statusColor);


        View view = LayoutInflater.from(this).inflate(2131492930, null, false);
        View progressText = view.findViewById(R.id.progress_text);
        ((TextView)progressText).setText("玩命加载中~");
        // The dialog is only built here and is passed to the FAB listener, which decides when it
        // is shown.
        CustomViewDialog loadingDialog = CustomViewDialog.Companion.newInstance(view, "正在登录", false, null, null);

        // 第一个参数选择监听器执行的动作
        ((TextView)this.findCachedView(R.id.textView_agree)).setOnClickListener(new ScoreLoginClickListener(0, this));
        // The stored student number pre-fills the input so a returning user need not retype it.
        AccountViewModel currentModel = this.viewModel;

        String sno = currentModel.getUserNo();
        if (!StringsKt.isBlank(sno)) {
            ((EditText)this.findCachedView(R.id.edit_sno)).setText((CharSequence)sno);
        }

        ((EditText)this.findCachedView(R.id.edit_sno)).setText((CharSequence)this.viewModel.getUserNo());
        ((ExtendedFloatingActionButton)this.findCachedView(R.id.fab_to_login)).setOnClickListener(new ScoreLoginFabListener(this, loadingDialog));
        Toolbar toolbar = this.getToolbar();
        if (toolbar != null) {
            // Action 1 of the shared click listener is used for toolbar navigation, while 0 was
            // used for the agreement text.
            toolbar.setNavigationOnClickListener(new ScoreLoginClickListener(1, this));
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK on key-down finishes with result 0, consuming the event.
        if (keyCode == 4 && event != null && event.getAction() == 0) {
            this.setResult(0);
            this.finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public HashMap _$_findViewCache;

    /**
     * Views are cached by id for the life of the activity, and the map is created on first use.
     */
    public View findCachedView(int id) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }

        View view = (View)this._$_findViewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this._$_findViewCache.put(id, view);
        }

        return view;
    }

    /**
     * Static accessor that lets listeners reach the activity's view model, which is null before
     * onCreate.
     */
    public static final AccountViewModel getViewModel(ScoreLoginActivity activity) {
        AccountViewModel currentModel = activity.viewModel;
        return currentModel;
    }
}
