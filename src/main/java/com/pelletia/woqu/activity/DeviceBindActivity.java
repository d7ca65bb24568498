/*
 * Binds a scanned device to the account under a name the user chooses, then opens the home screen.
 * The device identifier arrives as the ecu_uuid intent extra and the name comes from the text
 * field; both must be present before anything is sent. The bike object in a successful reply is
 * parsed, and its id is stored as the current device in AppPreferences. The bike is also saved to
 * the local database, so later screens can find it by bike_id.
 */
package com.pelletia.woqu.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import com.pelletia.woqu.R;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;
import com.pelletia.woqu.http.okhttp.preferences.AppPreferences;
import com.pelletia.woqu.model.Bike;
import com.pelletia.woqu.push.ActivityNavigator;
import com.pelletia.woqu.util.NetworkUtils;
import com.pelletia.woqu.util.NotificationHandler;
import com.pelletia.woqu.util.StringUtils;
import com.pelletia.woqu.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeviceBindActivity extends BaseTitleActivity {

    private EditText deviceNameEt;

    private void setupViews() {
        deviceNameEt = findViewById(R.id.device_name_et);
        titleView.setText(R.string.device_bind);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.yes_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBind();
            }
        });
    }

    private void submitBind() {
        // Read on each submit; a missing or empty extra stops submission with a toast.
        final String ecu_uuid = getIntent().getStringExtra("ecu_uuid");
        final String deviceName = deviceNameEt.getText().toString().trim();
        if (StringUtils.isEmpty(ecu_uuid)) {
            ToastUtils.showToast(this, "扫描结果为空");
        } else if (StringUtils.isEmpty(deviceName)) {
            ToastUtils.showToast(this, "请填写设备名称");
        } else {
            NetworkUtils.showNetworkDialog(this);
            showDialog(getString(R.string.dialog_bind));
            Map<String, String> params = new HashMap<>();
            params.put("ecu_uuid", ecu_uuid);
            params.put("name", deviceName);
            // Posted as the form parameters ecu_uuid and name; the dialog shown above stays open
            // until one of the callbacks dismisses it.
            HttpClient.post().url("https://api.service.example/v1/bike").params(params).build()
                    .execute(new ResponseCallback() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String result = response.getResult().toString();
                            int status;
                            try {
                                status = new JSONObject(result).getInt("status");
                                if (status == 200) {
                                    // fastjson parses the nested bike object into Bike, and its id
                                    // is copied into bike_id, the column the other device screens
                                    // query by.
                                    Bike bike = com.alibaba.fastjson.JSONObject.parseObject(new JSONObject(result).getJSONObject("bike").toString(), Bike.class);
                                    bike.setBike_id(bike.getId());
                                    // Store the bound bike's id
                                    AppPreferences.getInstance(DeviceBindActivity.this).setDeviceId(bike.getBike_id());
                                    // Save the bike to the database
                                    bike.save();
                                    // Home opens only after the id is stored and the row is saved.
                                    ActivityNavigator.openHome(DeviceBindActivity.this);
                                } else {
                                    NotificationHandler.handleServerMessage(DeviceBindActivity.this, result);
                                }
                            } catch (Exception e) {
                                // Any parse failure, including a status 200 reply with no bike
                                // object, shows this toast instead of navigating.
                                ToastUtils.showToast(DeviceBindActivity.this, "绑定失败");
                                e.printStackTrace();
                            }
                            dismissDialog();
                        }

                        @Override
                        public void onFailure(NetResponse response) {
                            // On a transport failure the generic error message shows and the
                            // screen stays open for another try.
                            ToastUtils.showToast(DeviceBindActivity.this, getString(R.string.error_msg));
                            dismissDialog();
                        }
                    });
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);
        initViews();
        setupViews();
    }
}
