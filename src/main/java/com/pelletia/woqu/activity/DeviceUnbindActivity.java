/*
 * Asks for the login password before unbinding a device, then removes the device on the server and
 * locally. onResume reloads the stored password each time the screen comes forward and opens login
 * when none is stored. verifyPassword encodes the typed text with PasswordEncoder and compares it
 * with that stored value, so the stored password must be kept in the same encoded form. Only a
 * match reaches unbind, which sends a DELETE for the bike_id extra. On success the local Bike row
 * is removed, the saved device id is reset to -1 and the home screen opens.
 */
package com.pelletia.woqu.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelletia.woqu.R;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;
import com.pelletia.woqu.http.okhttp.preferences.AppPreferences;
import com.pelletia.woqu.model.Bike;
import com.pelletia.woqu.push.ActivityNavigator;
import com.pelletia.woqu.util.NetworkUtils;
import com.pelletia.woqu.util.NotificationHandler;
import com.pelletia.woqu.util.PasswordEncoder;
import com.pelletia.woqu.util.StringUtils;
import com.pelletia.woqu.util.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.LitePal;

public class DeviceUnbindActivity extends BaseTitleActivity implements View.OnClickListener {

    private EditText pwdEt;
    private ImageView visibleBtn;
    /**
     * Stored password in encoded form, refreshed in onResume; when it is null or empty, the user
     * is sent to login.
     */
    private String password;
    /**
     * Starts false; togglePasswordVisible flips it together with the field's transformation.
     */
    private boolean passwordVisible = false;

    private void setupViews() {
        titleView.setVisibility(View.GONE);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        pwdEt = findViewById(R.id.pwd_et);
        visibleBtn = findViewById(R.id.visible_btn);
        visibleBtn.setOnClickListener(this);
        findViewById(R.id.forget_pwd_tv).setOnClickListener(this);
        findViewById(R.id.yes_btn).setOnClickListener(this);
    }

    private void togglePasswordVisible() {
        passwordVisible = !passwordVisible;
        // Visible text goes with the ic_login_invisible icon, and masked text with
        // ic_login_visible.
        if (passwordVisible) {
            visibleBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_login_invisible));
            pwdEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            visibleBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_login_visible));
            pwdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    private void verifyPassword() {
        // Trimmed before checking, so leading or trailing spaces are not part of the compared
        // password.
        String input = pwdEt.getText().toString().trim();
        if (StringUtils.isEmpty(input)) {
            ToastUtils.showToast(this, "请输入登录密码");
        } else if (!PasswordEncoder.encode(input).equals(password)) {
            ToastUtils.showToast(this, "密码输入错误");
        } else {
            unbind();
        }
    }

    private void unbind() {
        // -1 means the bike_id extra was missing, and then no request is sent.
        final int bikeId = getIntent().getIntExtra("bike_id", -1);
        if (bikeId == -1) {
            ToastUtils.showToast(this, "获取信息失败");
        } else {
            NetworkUtils.showNetworkDialog(this);
            // The dialog reuses the change-name text while the request runs.
            showDialog(getString(R.string.dialog_change_name));
            Map<String, Object> params = new HashMap<>();
            params.put("bike_id", bikeId);
            HttpClient.delete().url("https://api.service.example/v1/bike").params(params).build()
                    .execute(new ResponseCallback() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String result = response.getResult().toString();
                            int status;
                            try {
                                status = new JSONObject(result).getInt("status");
                                if (status == 200) {
                                    // remove the bike
                                    List<Bike> bikes = LitePal.where("bike_id = ?", String.valueOf(bikeId)).find(Bike.class);
                                    // Only the first matching row is deleted; if no row exists
                                    // locally, the server unbind still counts as success.
                                    if (bikes.size() > 0) {
                                        bikes.get(0).delete();
                                    }
                                    // clear the stored bike id
                                    AppPreferences.getInstance(DeviceUnbindActivity.this).setDeviceId(-1);
                                    ActivityNavigator.openHome(DeviceUnbindActivity.this);
                                } else {
                                    NotificationHandler.handleServerMessage(DeviceUnbindActivity.this, result);
                                }
                            } catch (Exception e) {
                                // A reply that fails to parse shows the unbind-failure toast and
                                // stays on this screen.
                                ToastUtils.showToast(DeviceUnbindActivity.this, "解绑失败");
                                e.printStackTrace();
                            }
                            dismissDialog();
                        }

                        @Override
                        public void onFailure(NetResponse response) {
                            ToastUtils.showToast(DeviceUnbindActivity.this, getString(R.string.error_msg));
                            dismissDialog();
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.visible_btn:
                togglePasswordVisible();
                break;
            case R.id.yes_btn:
                verifyPassword();
                break;
            case R.id.forget_pwd_tv:
                ActivityNavigator.openForgetPwd(this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_unbind);
        initViews();
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume rather than once, so a value stored while this screen was in the
        // background is used on return.
        password = AppPreferences.getInstance(this).getUserPwd();
        if (StringUtils.isEmpty(password)) {
            // Login opens on top of this screen; this activity is not finished here.
            ActivityNavigator.openLogin(this);
        }
    }
}
