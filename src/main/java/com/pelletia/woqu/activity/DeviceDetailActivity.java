/*
 * Shows one bound device's details and lets the user rename it, or go on to unbinding it or to the
 * insurance screen. The bike_id extra selects the device: setupViews reads it and immediately
 * loads the bike from the server, and showBike fills the labels from the parsed Bike. Renaming
 * happens in an inline panel. Confirming hides the panel at once and sends a PUT, and only a
 * status 200 reply changes the shown name and the local Bike rows with that bike_id. Back returns
 * RESULT_OK with an empty intent.
 */
package com.pelletia.woqu.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelletia.woqu.R;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;
import com.pelletia.woqu.model.Bike;
import com.pelletia.woqu.push.ActivityNavigator;
import com.pelletia.woqu.util.NetworkUtils;
import com.pelletia.woqu.util.NotificationHandler;
import com.pelletia.woqu.util.StringUtils;
import com.pelletia.woqu.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.LitePal;

public class DeviceDetailActivity extends BaseTitleActivity implements View.OnClickListener {

    /**
     * Server id of the device, taken from the bike_id extra; it is -1 when the extra is missing,
     * which blocks loading.
     */
    private int bikeId;
    /**
     * Null until loadBike succeeds; only showBike reads it.
     */
    private Bike bike;

    private TextView alarmCountTv;
    private TextView safetyTimeTv;
    private TextView remainTimeTv;
    private TextView bindTimeTv;
    private TextView noTv;
    private TextView nameTv;
    private EditText deviceNameEt;
    private LinearLayout editLayout;
    private TextView closeTv;
    private Button confirmBtn;

    private void changeName(final String name) {
        // Empty names are rejected here, and the caller has already trimmed the text.
        if (StringUtils.isEmpty(name)) {
            ToastUtils.showToast(this, "名称不能为空");
        } else {
            NetworkUtils.showNetworkDialog(this);
            showDialog(getString(R.string.dialog_change_name));
            // bike_id goes in as an int, which is why the map holds Object values.
            Map<String, Object> params = new HashMap<>();
            params.put("bike_id", bikeId);
            params.put("name", name);
            HttpClient.put().url("https://api.service.example/v1/bike").params(params).build()
                    .execute(new ResponseCallback() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String result = response.getResult().toString();
                            int status;
                            try {
                                status = new JSONObject(result).getInt("status");
                                // Only a 200 reply updates the label and the local rows; the
                                // loaded bike object keeps the old name.
                                if (status == 200) {
                                    nameTv.setText(name);
                                    ContentValues values = new ContentValues();
                                    values.put("name", name);
                                    // Updates every stored Bike whose bike_id column matches, so
                                    // all duplicate rows for one device get the new name.
                                    LitePal.updateAll(Bike.class, values, "bike_id = ?", String.valueOf(bikeId));
                                } else {
                                    NotificationHandler.handleServerMessage(DeviceDetailActivity.this, result);
                                }
                            } catch (Exception e) {
                                ToastUtils.showToast(DeviceDetailActivity.this, "修改失败");
                                e.printStackTrace();
                            }
                            dismissDialog();
                        }

                        @Override
                        public void onFailure(NetResponse response) {
                            ToastUtils.showToastById(DeviceDetailActivity.this, R.string.error_msg);
                            dismissDialog();
                        }
                    });
        }
    }

    private void setupViews() {
        titleView.setText("关于设备");
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            }
        });
        alarmCountTv = findViewById(R.id.device_count_tv);
        safetyTimeTv = findViewById(R.id.device_safety_time_tv);
        remainTimeTv = findViewById(R.id.device_remain_time_tv);
        nameTv = findViewById(R.id.device_name);
        noTv = findViewById(R.id.device_no);
        bindTimeTv = findViewById(R.id.device_bind_time);
        deviceNameEt = findViewById(R.id.device_name_et);
        editLayout = findViewById(R.id.layout_edit);
        closeTv = findViewById(R.id.close_tv);
        confirmBtn = findViewById(R.id.yes_btn);
        findViewById(R.id.unbind_btn).setOnClickListener(this);
        findViewById(R.id.buy_btn).setOnClickListener(this);
        findViewById(R.id.change_devide_name).setOnClickListener(this);
        // Get the bike id
        bikeId = getIntent().getIntExtra("bike_id", -1);
        // Loading starts here, so the id must be read first; with -1, a toast shows and nothing is
        // sent.
        loadBike();
        // The rename panel starts hidden and opens from the change-name control.
        editLayout.setVisibility(View.GONE);
        closeTv.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
    }

    private void loadBike() {
        if (bikeId == -1) {
            ToastUtils.showToast(this, "获取信息失败");
        } else {
            NetworkUtils.showNetworkDialog(this);
            showDialog(getString(R.string.dialog_search));
            // The id goes in the query string of a GET rather than in a form body.
            HttpClient.get().url("https://api.service.example/v1/bike?bike_id=" + bikeId).build()
                    .execute(new ResponseCallback() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String result = response.getResult().toString();
                            int status;
                            try {
                                status = (new JSONObject(result)).getInt("status");
                                if (status == 200) {
                                    JSONObject jsonObject = new JSONObject(result).getJSONObject("bike");
                                    // A reply with no nested bike object throws here and shows the
                                    // load-failure toast, leaving the labels unfilled.
                                    bike = com.alibaba.fastjson.JSONObject.parseObject(jsonObject.toString(), Bike.class);
                                    showBike();
                                } else {
                                    NotificationHandler.handleServerMessage(DeviceDetailActivity.this, result);
                                }
                            } catch (Exception e) {
                                ToastUtils.showToast(DeviceDetailActivity.this, "获取失败");
                                e.printStackTrace();
                            }
                            dismissDialog();
                        }

                        @Override
                        public void onFailure(NetResponse response) {
                            ToastUtils.showToastById(DeviceDetailActivity.this, R.string.error_msg);
                            dismissDialog();
                        }
                    });
        }
    }

    private void showBike() {
        nameTv.setText(bike.getName());
        // The number label is DEV_ plus the token, then the ECU id in full-width parentheses:
        // token A1 with ECU id 7 gives DEV_A1（7）.
        noTv.setText("DEV_" + bike.getToken() + "（" + bike.getEcu_id() + "）");
        bindTimeTv.setText(bike.getCreated());
        // Numbers are joined with "" because TextView.setText(int) would treat them as string
        // resource ids.
        alarmCountTv.setText(bike.getAlarm_count() + "");
        safetyTimeTv.setText(bike.getGuard_duration() + "");
        remainTimeTv.setText(bike.getRemain_guard_duration() + "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.unbind_btn:
                // Open the device unbind activity, pass the bike id
                ActivityNavigator.openDeviceUnbind(this, bikeId);
                break;
            case R.id.buy_btn:
                ActivityNavigator.openInsurance(this);
                break;
            case R.id.change_devide_name:
                editLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.close_tv:
                editLayout.setVisibility(View.GONE);
                break;
            case R.id.yes_btn:
                // The panel closes as soon as the request starts, before any reply, so after a
                // failed rename it stays hidden and the typed name stays in the field.
                changeName(deviceNameEt.getText().toString().trim());
                editLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        // setupViews uses titleView and backView, so it runs after initViews.
        initViews();
        setupViews();
    }
}
