/*
 * Shows the launch screen for one second, then opens login when no token is stored, or home
 * otherwise.
 */
package com.pelletia.woqu.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.gyf.barlibrary.d;
import com.pelletia.woqu.R;
import com.pelletia.woqu.http.okhttp.preferences.AppPreferences;
import com.pelletia.woqu.push.ActivityNavigator;
import com.pelletia.woqu.util.StringUtils;

/**
 * Description: 启动页
 */
public class LaunchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //沉浸式状态栏
        d immersionBar=d.a(this);
        immersionBar.a().a(true);
        immersionBar.b();
        setContentView(R.layout.activity_launch);
        //展示 1s
        long interval= 1000;

        // The Handler is created on the main thread, so the delayed check runs there. The token is
        // read only when the check fires, not when the activity is created.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                String token = AppPreferences.getInstance(LaunchActivity.this).getToken();
                if(StringUtils.isEmpty(token)){
                    ActivityNavigator.openLogin(LaunchActivity.this);
                }
                else{
                    ActivityNavigator.openHome(LaunchActivity.this);
                }
                // Finishing removes the launch screen from the back stack, so pressing back from
                // login or home does not return here.
                finish();
            }
        }, interval);
    }
}
