/*
 * Shows the about screen: the installed version name, a row that starts an upgrade check through
 * Bugly's Beta, a call row, and two rows that open agreement pages through ActivityNavigator.
 * onCreate sets the layout, runs the inherited initViews() and then initAboutViews(), which wires
 * every row. It ends by asking for storage access. The call row passes through callPhone, which
 * decides from the CALL_PHONE permission state whether the dialer opens.
 */
package com.pelletia.woqu.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelletia.woqu.R;
import com.pelletia.woqu.push.ActivityNavigator;
import com.tencent.bugly.beta.Beta;

public class AboutActivity extends BaseTitleActivity {

    private LinearLayout callLayout;
    private TextView versionView;
    private LinearLayout registerAgreementLayout, privateProtocolLayout;
    /**
     * Looks up this app's own package with flags 0 and returns its versionName. If the lookup
     * throws NameNotFoundException, the stack trace is printed and the empty string is returned.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Uses the inherited titleView and backView and calls findViewById, so it must run after
     * setContentView and after the inherited initViews() in onCreate. Each row only starts its
     * action when tapped.
     */
    private void initAboutViews(){
        titleView.setText("关于我们");
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        versionView = findViewById(R.id.version_tv);
        versionView.setText(AboutActivity.getVersionName(this));
        findViewById(R.id.layout_version).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        checkUpgrade();
                    }
                });
        callLayout = findViewById(R.id.layout_call);
        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callPhone("4000000000");
            }
        });

        registerAgreementLayout = findViewById(R.id.register_agreement);
        privateProtocolLayout = findViewById(R.id.private_protocol);
        registerAgreementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.openProtocol(AboutActivity.this, "http://app.example/register_agreement.html");
            }
        });
        privateProtocolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.openProtocol(AboutActivity.this, "http://app.example/private_protcol.html");
            }
        });
    }
    /**
     * ACTION_DIAL with a tel: URI opens the dialer with the number filled in; the user still has
     * to place the call.
     */
    private void dialPhone(String phoneNum) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNum));
        startActivity(intent);
    }

    /**
     * 检测Bugly上版本更新
     */
    private void checkUpgrade() {
        Beta.checkUpgrade();
    }

    /**
     * Runs only on API 23 and above, where runtime permissions exist. Only READ_EXTERNAL_STORAGE
     * is checked; when it is missing, read and write access are requested in two separate calls
     * with request codes 1 and 2.
     */
    private void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},1);
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2);
            }

        }
    }
    /**
     * The dialer opens in every case, since ACTION_DIAL needs no permission. If the system wants a
     * rationale, a toast asks for the grant first; if CALL_PHONE is missing otherwise, it is
     * requested with code 1.
     */
    public void callPhone(String phoneNum){
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED){
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                Toast.makeText(this, "请授权！", Toast.LENGTH_LONG).show();
                dialPhone(phoneNum);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                dialPhone(phoneNum);
            }
        }else {
            dialPhone(phoneNum);
        }
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // initAboutViews depends on the inherited title fields, so it is called after the inherited
        // initViews().
        initViews();
        initAboutViews();
        // Runs every time the screen is created; the check inside skips the request once read
        // access is granted.
        requestStoragePermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
