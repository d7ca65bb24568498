/*
 * Base activity that tells PushManager the app has started, sets up an ImmersionBar for its
 * window, and gives subclasses shared title-bar lookups and one reusable loading dialog.
 * Subclasses call initViews after setting a layout that has the title, menu, back and add ids.
 * showDialog and dismissDialog share the dialog field, and every showDialog arms a timer that
 * dismisses the dialog after 5000 ms even if nothing else does.
 */
package com.pelletia.woqu.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.pelletia.woqu.R;
import com.pelletia.woqu.push.PushManager;
import com.pelletia.woqu.view.LoadingDialog;

import java.util.Timer;
import java.util.TimerTask;

public class BaseTitleActivity extends AppCompatActivity {
    /**
     * Title-bar views, null until initViews runs on a layout containing these ids.
     */
    TextView titleView;
    TextView menuView;
    ImageView backView;
    ImageView addView;
    /**
     * Holds at most one loading dialog; null means none is showing, which lets showDialog reuse it
     * and dismissDialog be called more than once.
     */
    private Dialog dialog = null;
    private Activity activity;
    private Callback callback;

    private ImmersionBar immersionBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushManager.getInstance().notifyAppStart();
        immersionBar = ImmersionBar.with(this);
        immersionBar.a(R.color.color_white).a(true);
        immersionBar.b();
        activity = this;
    }

    public void initViews() {
        titleView = findViewById(R.id.tv_title_dd);
        menuView = findViewById(R.id.tv_menu);
        backView = findViewById(R.id.iv_back_dd);
        addView = findViewById(R.id.iv_add);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * After the first dismissal the field is null, so later calls, including the timer's, do
     * nothing; exceptions from dismiss are caught and printed.
     */
    public void dismissDialog() {
        try {
            if (dialog != null) {
                Log.w("ble", "对话框关闭");
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showDialog(String message) {
        // An open dialog is reused, so a second call while it is showing keeps the first message
        // instead of showing the new one.
        if (dialog == null) {
            new LoadingDialog();
            dialog = LoadingDialog.create(this, message);
        }
        dialog.show();
        // Each call gets its own Timer, which cancels itself after its single task so its thread
        // ends.
        final Timer timer = new Timer();
        // Close the loading dialog automatically after five seconds
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                dismissDialog();
                timer.cancel();
            }
        }, 5000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A loading dialog still showing would leak this screen's window.
        dismissDialog();
    }

    public interface Callback {
    }

}
