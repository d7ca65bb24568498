/*
 * Shows one bike's alarm notification settings as a list and lets the user change how they are
 * notified for a chosen alarm type. onCreate builds the list, then loadAlarmSettings fetches the
 * settings for the bike_id intent extra and hands them to the adapter. Tapping a row opens
 * showAlarmDialog, which seeds four shared boolean flags from that row's methods string and lets
 * the dialog icons toggle them. The confirm button passes the flags to saveAlarmSettings, which
 * posts them and reloads the list on a 200 status. Because the flags are fields shared by the
 * dialog listeners and the save step, they must keep the dialog's state until saveAlarmSettings
 * has read them.
 */
package com.pelletia.woqu.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelletia.woqu.R;
import com.pelletia.woqu.adapter.NotificationAdapter;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;
import com.pelletia.woqu.model.Notification;
import com.pelletia.woqu.util.Logger;
import com.pelletia.woqu.util.NetworkUtils;
import com.pelletia.woqu.util.NotificationHandler;
import com.pelletia.woqu.util.ToastUtils;
import com.pelletia.woqu.view.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public  class AlarmSetActivity extends BaseTitleActivity{
    private RecyclerView recyclerView;
    private NotificationAdapter adapter;
    /**
     * Rows shown by the adapter. loadAlarmSettings replaces this reference with the parsed server
     * list, and showAlarmDialog looks rows up in it by the tapped position, so it has to stay the
     * same list the adapter was last given.
     */
    private List<Notification> list = new ArrayList<>();

    /**
     * Selection state for the open dialog: the wechat, sms and call channels, plus close for no
     * notification. close_bool excludes the other three, so setting any channel clears it and
     * setting it clears every channel.
     */
    boolean wechat_bool = false;
    boolean sms_bool = false;
    boolean phone_bool = false;
    boolean close_bool = false;

    /**
     * Kept in a field so the confirm button's listener can cancel the dialog on screen. The
     * confirm handler sets it back to null afterwards.
     */
    private AlertDialog alertDialog;

    private void initAlarmViews(){
        titleView.setText("警报设置");
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlarmSetActivity.this.finish();
            }
        });

        recyclerView = findViewById(R.id.alarm_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NotificationAdapter(list,this);
        recyclerView.setAdapter(adapter);
        // A tap on a row opens the editor for the row at that position; long presses do nothing.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showAlarmDialog(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

    }

    /**
     * Seeds the flags from the row and builds a custom dialog with four tickable icons whose
     * listeners toggle the flags. It then shows the dialog, and on confirm saves using the row's
     * alarm_type captured here.
     */
    private void showAlarmDialog(final int position){
        Notification notification = list.get(position);
        String methods = notification.getMethods();
        final int alarm_type = notification.getAlarm_type();
        // Matching is by substring, so a methods value of "wechat,call" sets wechat_bool and
        // phone_bool. The channel flags start from false, so a dialog closed without saving
        // leaves nothing behind.
        wechat_bool = sms_bool = phone_bool = false;
        if(methods.contains("wechat")){
            wechat_bool=true;
            close_bool = false;
        }
        if (methods.contains("sms")){
            sms_bool = true;
            close_bool = false;
        }
        if (methods.contains("call")){
            phone_bool = true;
            close_bool = false;
        }
        // off wins over anything else in the string: when "off" is present, every channel flag
        // ends false and only close_bool is true.
        if (methods.contains("off")){
            sms_bool = false;
            wechat_bool = false;
            phone_bool = false;
            close_bool = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = View.inflate(this,R.layout.layout_alarm_dialog,null);
        builder.setView(view);
        builder.setCancelable(true);

        Button yes_btn = view.findViewById(R.id.yes_btn);

        final ImageView wechat_img = view.findViewById(R.id.wechat_select_img);
        final ImageView msg_img = view.findViewById(R.id.msg_select_img);
        final ImageView phone_img = view.findViewById(R.id.phone_select_img);
        final ImageView no_img = view.findViewById(R.id.no_select_img);

        // 更新微信图标
        if(wechat_bool){
            // A ticked channel also draws the no-notification icon as unticked.
            wechat_img.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_yes));
            no_img.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_no));
        }else {
            wechat_img.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_no));
        }
        // 更新电话图标
        if(phone_bool){
            phone_img.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_yes));
            no_img.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_no));
        }else {
            phone_img.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_no));
        }
        // 更新短信图标
        if(sms_bool){
            msg_img.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_yes));
            no_img.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_no));
        }else {
            msg_img.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_no));
        }
        // 更新无图标
        if(close_bool){
            // Applied last, so when close_bool is set it overrides the channel icons drawn above
            // and clears the channel flags, keeping the dialog consistent with the no-notification
            // choice.
            no_img.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_yes));
            msg_img.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_no));
            wechat_img.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_no));
            phone_img.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_no));
            sms_bool = false;
            phone_bool = false;
            wechat_bool = false;
        }else {
            no_img.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_pay_no));
        }

        wechat_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each channel icon flips only its own flag. Turning one on clears close_bool and
                // unticks the no icon, while turning it off leaves the rest alone, so all three
                // channels can end up off with close_bool still false.
                wechat_bool = !wechat_bool;
                if(wechat_bool){
                    close_bool = false;
                    wechat_img.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_yes));
                    no_img.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_no));
                }else {
                    wechat_img.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_no));
                }
            }
        });

        msg_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sms_bool = !sms_bool;
                if(sms_bool){
                    close_bool = false;
                    msg_img.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_yes));
                    no_img.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_no));
                }else {
                    msg_img.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_no));
                }


            }
        });

        phone_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phone_bool = !phone_bool;
                if(phone_bool){
                    close_bool = false;
                    phone_img.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_yes));
                    no_img.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_no));
                }else {
                    phone_img.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_no));
                }

            }
        });

        no_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning no-notification on unticks and clears all three channels. Turning it off
                // only unticks itself and does not bring back the earlier channels.
                close_bool = !close_bool;
                if(close_bool){
                    no_img.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_yes));
                    msg_img.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_no));
                    wechat_img.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_no));
                    phone_img.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_no));
                    sms_bool = false;
                    phone_bool = false;
                    wechat_bool = false;
                }else {
                    no_img.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this,R.drawable.ic_pay_no));
                }

            }
        });

        alertDialog = builder.create();
        alertDialog.show();

        yes_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order matters: the dialog is closed and released first, then saveAlarmSettings
                // reads the flags, and only after that are the channel flags reset for the next
                // dialog.
                alertDialog.cancel();
                alertDialog = null;
                saveAlarmSettings(alarm_type);
                wechat_bool = false;
                sms_bool = false;
                phone_bool = false;

            }
        });

    }

    /**
     * Sends the current flag selection for alarm_type on the bike named by the bike_id intent
     * extra. A value of -1 means the extra was missing, and then only a failure toast is shown and
     * nothing is sent.
     */
    private void saveAlarmSettings(int alarm_type){
        int bike_id = getIntent().getIntExtra("bike_id",-1);
        if(bike_id==-1){
            ToastUtils.showToast(AlarmSetActivity.this, "设置失败");
        } else {
            List methodList = new ArrayList();
            if (wechat_bool){
                methodList.add("wechat");
            }
            if (sms_bool){
                methodList.add("sms");
            }
            if(phone_bool){
                methodList.add("call");
            }

            // When no channel is selected, the empty list is replaced by the single value off, so
            // the server never gets an empty methods value.
            if(!wechat_bool && !sms_bool && !phone_bool){
                methodList = new ArrayList();
                methodList.add("off");
            }

            // 以逗号分隔的提醒方式
            String methods = methodList.toString().replace("[","").replace("]","");
            NetworkUtils.showNetworkDialog(this);
            showDialog(getString(R.string.dialog_rpc));
            Map<String,Object> params = new HashMap<>();
            params.put("bike_id",bike_id);
            params.put("alarm_type",alarm_type);
            // methods comes from List.toString with the brackets stripped. For example, wechat and
            // call give "wechat, call" (a comma and a space between them), and no selection gives
            // "off".
            params.put("methods",methods);
            HttpClient.post().url("https://api.bikeguard.example/v1/notify_method")
                    .params(params)
                    .build()
                    .execute(new ResponseCallback() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String result = response.getResult().toString();
                            try {
                                int status = new JSONObject(result).getInt("status");
                                // Only status 200 counts as saved, and it triggers a fresh load so
                                // the list shows what the server now holds. Any other status is
                                // passed to NotificationHandler together with the raw body.
                                if (status == 200) {
                                    loadAlarmSettings();
                                } else {
                                    NotificationHandler.handleServerMessage(AlarmSetActivity.this, result);
                                }
                            } catch (Exception e){
                                // A body that is not JSON, or that lacks a status, ends up here
                                // and is reported as a failed setting.
                                ToastUtils.showToast(AlarmSetActivity.this, "设置失败");
                                e.printStackTrace();
                            }
                            // The dialog opened by showDialog is dismissed on every outcome of
                            // onSuccess, including the parse failure above.
                            dismissDialog();
                        }

                        @Override
                        public void onFailure(NetResponse response) {
                            ToastUtils.showToastById(AlarmSetActivity.this, R.string.error_msg);
                            dismissDialog();
                        }

                    });
        }
    }

    /**
     * Fetches the bike's notification rows with a GET that carries bike_id in the query string,
     * then shows them. It runs both at start and after each successful save.
     */
    private void loadAlarmSettings(){
        int bike_id = getIntent().getIntExtra("bike_id",-1);
        if(bike_id==-1){
            ToastUtils.showToast(AlarmSetActivity.this,"查询失败");
        } else {
            NetworkUtils.showNetworkDialog(this);
            showDialog(getString(R.string.dialog_search));
            HttpClient.get().url("https://api.bikeguard.example/v1/notify_method?bike_id="+bike_id)
                    .build()
                    .execute(new ResponseCallback() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String result = response.getResult().toString();
                            Logger.logDebug(result);
                            try {
                                int status = new JSONObject(result).getInt("status");
                                if(status==200){
                                    // The notifications array is turned back into text and parsed
                                    // by fastjson into Notification objects. The new list replaces
                                    // the field before the adapter receives it.
                                    JSONArray notificationsArray = new JSONObject(result).getJSONArray("notifications");
                                    list = com.alibaba.fastjson.JSONObject.parseArray(notificationsArray.toString(),Notification.class);
                                    refreshAlarmList();
                                } else {
                                    NotificationHandler.handleServerMessage(AlarmSetActivity.this, result);
                                }
                            } catch (Exception e){
                                ToastUtils.showToast(AlarmSetActivity.this, "获取失败");
                                e.printStackTrace();
                            }
                            dismissDialog();
                        }

                        @Override
                        public void onFailure(NetResponse response) {
                            ToastUtils.showToastById(AlarmSetActivity.this, R.string.error_msg);
                            dismissDialog();
                        }

                    });
        }
    }

    private void refreshAlarmList(){
        adapter.setNotifications(list);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarmsetting);
        // initViews runs after setContentView and before initAlarmViews, which uses titleView and
        // backView and looks up alarm_rv. The first load starts only once the adapter exists.
        initViews();
        initAlarmViews();
        loadAlarmSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
