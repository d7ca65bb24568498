/*
 * Shows a bike's alarm count and guard durations, fetched from the server by bike_id, and links to
 * its history, alarm records, fences, alarm settings, device settings and an insurance purchase
 * screen. initDetailViews reads bike_id and bike_name from the intent, wires the title bar, starts
 * loadBike and binds the click targets. loadBike parses the response into the bike field, and
 * updateBikeInfo copies its numbers into three text views.
 */
package com.pelletia.woqu.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.pelletia.woqu.R;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;
import com.pelletia.woqu.model.Bike;
import com.pelletia.woqu.push.ActivityNavigator;
import com.pelletia.woqu.util.NetworkUtils;
import com.pelletia.woqu.util.NotificationHandler;
import com.pelletia.woqu.util.ToastUtils;

import org.json.JSONObject;

public class BikeDetailActivity extends BaseTitleActivity implements View.OnClickListener {
    /**
     * Comes from the bike_id intent extra and is -1 when that extra is absent. loadBike treats -1
     * as a failure, while the navigation handlers pass it on unchanged.
     */
    private int bikeId;
    private Bike bike;

    private TextView deviceCountTv;
    private TextView deviceSafetyTimeTv;
    private TextView deviceRemainTimeTv;

    private void initDetailViews(){
        bikeId = getIntent().getIntExtra("bike_id", -1);
        String bikeName = getIntent().getStringExtra("bike_name");
        titleView.setText(bikeName);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BikeDetailActivity.this.finish();
            }
        });
        // The title bar's menu item becomes a 设置 button that opens the device detail screen for
        // this bike.
        menuView.setVisibility(View.VISIBLE);//显示
        menuView.setText("设置");//文字
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.openDeviceDetail(BikeDetailActivity.this, bikeId);
            }
        });

        loadBike();

        deviceCountTv = findViewById(R.id.device_count_tv);
        deviceSafetyTimeTv = findViewById(R.id.device_safety_time_tv);
        deviceRemainTimeTv = findViewById(R.id.device_remain_time_tv);
        findViewById(R.id.layout_history).setOnClickListener(this);
        findViewById(R.id.layout_alarm).setOnClickListener(this);
        findViewById(R.id.layout_fence).setOnClickListener(this);
        findViewById(R.id.layout_alarm_settting).setOnClickListener(this);
        findViewById(R.id.buy_btn).setOnClickListener(this);

    }

    /**
     * Requests the bike by id. Only a status of 200 with a bike object updates the screen; other
     * statuses go to NotificationHandler, and a malformed body ends in a failure toast. The dialog
     * from showDialog is closed on every outcome.
     */
    private void loadBike(){
        if(bikeId==-1){
            ToastUtils.showToast(BikeDetailActivity.this,"获取信息失败");
        }else {
            NetworkUtils.showNetworkDialog(this);
            showDialog(getString(R.string.dialog_search));
            HttpClient.get().url("https://api.bikeguard.example/v1/bike?bike_id="+bikeId)
                    .build()
                    .execute(new ResponseCallback() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String result = response.getResult().toString();
                            try {
                                int status = new JSONObject(result).getInt("status");
                                if(status==200){
                                    // The org.json object is turned back into text so that
                                    // fastjson can map it onto Bike.
                                    JSONObject bikeObject = new JSONObject(result).getJSONObject("bike");
                                    bike = com.alibaba.fastjson.JSONObject.parseObject(bikeObject.toString(),Bike.class);
                                    updateBikeInfo();
                                } else {
                                    NotificationHandler.handleServerMessage(BikeDetailActivity.this, result);
                                }
                            } catch (Exception e){
                                ToastUtils.showToast(BikeDetailActivity.this, "获取失败");
                                e.printStackTrace();
                            }
                            dismissDialog();
                        }

                        @Override
                        public void onFailure(NetResponse response) {
                            ToastUtils.showToastById(BikeDetailActivity.this, R.string.error_msg);
                            dismissDialog();
                        }

                    });
        }
    }

    private void updateBikeInfo(){
        // Concatenating with an empty string turns each value into text before it is set.
        deviceCountTv.setText("" + bike.getAlarm_count());
        deviceSafetyTimeTv.setText(""+ bike.getGuard_duration());
        deviceRemainTimeTv.setText(""+ bike.getRemain_guard_duration());
    }

    /**
     * Dispatches by view id across the five targets registered in initDetailViews. Each target
     * screen gets bikeId except the insurance one.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_history: {
                ActivityNavigator.openHistory(BikeDetailActivity.this, bikeId);
                break;
            }
            case R.id.layout_alarm: {
                ActivityNavigator.openAlarmRecord(BikeDetailActivity.this, bikeId);
                break;
            }
            case R.id.layout_fence: {
                ActivityNavigator.openFenceList(BikeDetailActivity.this, bikeId);
                break;
            }
            case R.id.layout_alarm_settting: {
                ActivityNavigator.openAlarmSet(BikeDetailActivity.this, bikeId);
                break;
            }
            case R.id.buy_btn: {
               ActivityNavigator.openInsurance(BikeDetailActivity.this);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bike_detail);
        // initViews must come after setContentView and before initDetailViews, which sets text on
        // titleView and uses backView and menuView.
        initViews();
        initDetailViews();
    }
}
