/*
 * Lets the user pick a recharge price and a payment channel, then starts the payment. Each
 * onResume fetches the price list, sorts it and rebuilds the grid with the first price selected,
 * and selections is kept parallel to prices. The buy button posts the chosen price, the channel
 * and the stored device id to the recharge endpoint. The payment string in the reply goes to
 * payWithAlipay or payWithWeChat, chosen by selectedChannel. Alipay runs on a worker thread and
 * reports back through payHandler, which shows a toast for the result status.
 */
package com.pelletia.woqu.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.pelletia.woqu.R;
import com.pelletia.woqu.adapter.PriceAdapter;
import com.pelletia.woqu.pay.PayResult;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;
import com.pelletia.woqu.http.okhttp.preferences.AppPreferences;
import com.pelletia.woqu.model.PrePayWeChatEntity;
import com.pelletia.woqu.model.Price;
import com.pelletia.woqu.util.Logger;
import com.pelletia.woqu.util.NotificationHandler;
import com.pelletia.woqu.util.NetworkUtils;
import com.pelletia.woqu.util.ToastUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 充值页
 */
public class InsuranceActivity extends BaseTitleActivity implements View.OnClickListener{
    private RecyclerView insuranceRecycler;
    private PriceAdapter priceAdapter;
    private LinearLayout layoutWechat, layoutAli, layoutMore;
    private ImageView wechatCheck, aliCheck;
    private IWXAPI wxApi;
    /**
     * One flag per entry of prices, at the same index. setupPriceList and the price listener keep
     * at most one flag true, and submitRecharge reads the flags to pick the price.
     */
    private List<Boolean> selections = new ArrayList<>();
    private String channelWechat = "wechat";//微信
    private String channelAlipay = "alipay";//支付宝
    /**
     * Sent as the channel parameter and also used to route the payment reply. Only the two channel
     * row clicks in onClick change it.
     */
    private String selectedChannel = channelAlipay;//选择渠道 默认支付宝
    /**
     * Replaced as a whole by each successful loadPrices. submitRecharge refuses to run while it is
     * empty.
     */
    private List<Price> prices = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance);
        // initViews runs first because initInsuranceViews uses titleView and backView, which it
        // never assigns itself.
        initViews();
        initInsuranceViews();
        initWeChatApi();
    }

    private void initInsuranceViews() {
        titleView.setText(getString(R.string.app_name) + "守护");
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layoutAli = findViewById(R.id.layout_ali);
        layoutWechat = findViewById(R.id.layout_wechat);
        layoutMore = findViewById(R.id.layout_more);
        aliCheck = findViewById(R.id.ali_ispay);
        wechatCheck = findViewById(R.id.wechat_ispay);
        findViewById(R.id.buy_btn).setOnClickListener(this);
        layoutAli.setOnClickListener(this);
        layoutWechat.setOnClickListener(this);
        insuranceRecycler = findViewById(R.id.insurance_rv);
        insuranceRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        // Both the more-options row and the WeChat row start hidden, so selectedChannel keeps its
        // alipay default until the WeChat row is shown and clicked.
        layoutMore.setVisibility(View.GONE);
        layoutWechat.setVisibility(View.GONE);
        layoutMore.setOnClickListener(this);
    }

    //支付宝支付回调
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {

        // The Handler is built with the no-argument constructor during field setup on the main
        // thread. Messages from the payment thread in payWithAlipay are therefore handled there,
        // and toasts can be shown directly. Only what == 1 is handled; other messages are ignored.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String resultInfo = (String) msg.obj;
                    // PayResult splits the raw Alipay result string, and only its status code
                    // decides which toast appears. Any code not listed below falls to the last
                    // branch, which shows the code itself.
                    PayResult payResult = new PayResult(resultInfo);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(InsuranceActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        // "8000"代表支付结果确认中
                        Toast.makeText(InsuranceActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                    } else if (TextUtils.equals(resultStatus, "6002")) {
                        Toast.makeText(InsuranceActivity.this, "当前网络异常",
                                Toast.LENGTH_SHORT).show();

                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        Toast.makeText(InsuranceActivity.this, "已取消支付", Toast.LENGTH_SHORT).show();

                    } else if (TextUtils.equals(resultStatus, "4000")) {
                        Toast.makeText(InsuranceActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

                    } else {
                        // 其它值判断为支付失败，并显示交易状态码
                        Toast.makeText(InsuranceActivity.this, "支付失败,交易状态码为:" + resultStatus, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    private void payWithWeChat(String json){
        // fastjson fills the entity from the payment JSON. The key package is a Java keyword, so
        // no field can carry that name, and it is copied into pkgstr by hand below.
        PrePayWeChatEntity entity= JSON.parseObject(json, PrePayWeChatEntity.class);

        try {
            JSONObject object=new JSONObject(json);
            entity.setPkgstr(object.getString("package"));
        } catch (JSONException e) {
            // A missing package key throws in the try. The error is only printed, and the request
            // below still goes out with whatever pkgstr holds.
            e.printStackTrace();
        }

        if (entity!=null){
            // A new API handle is made for the app id carried in the reply. It is registered with
            // that id and then sent a PayReq whose fields are copied one for one from the entity.
            IWXAPI api= WXAPIFactory.createWXAPI(this,entity.getAppid());
            PayReq request=new PayReq();

            request.appId=entity.getAppid();
            request.partnerId=entity.getPartnerid();
            request.prepayId=entity.getPrepayid();
            request.packageValue=entity.getPkgstr();
            request.nonceStr=entity.getNoncestr();
            request.timeStamp=entity.getTimestamp();
            request.sign=entity.getSign();
            api.registerApp(entity.getAppid());
            api.sendReq(request);
        }
    }

    private void initWeChatApi(){
        wxApi = WXAPIFactory.createWXAPI(this, "", true);
        wxApi.registerApp("");
    }

    /**
     * Called on each onResume, so returning to the screen reloads the prices and resets the
     * selection to the first entry.
     */
    private void loadPrices(){
        NetworkUtils.showNetworkDialog(this);
        showDialog(getString(R.string.dialog_search));
        HttpClient.get().url("https://api.bikeapp.example/v1/price")
                .build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(NetResponse response) {
                        String body = response.getResult().toString();
                        Logger.logDebug(body);
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            int status = jsonObject.getInt("status");
                            if(status == 200){
                                // The prices array is read only when status is 200. A reply
                                // without that array throws and ends in the failure toast.
                                JSONArray priceJson = new JSONObject(body).getJSONArray("prices");
                                prices = com.alibaba.fastjson.JSONObject.parseArray(priceJson.toString(), Price.class);
                                // Sorting happens before the adapter is built, so index 0, the
                                // default selection, is whichever price Price.AmountComparator
                                // puts first.
                                Collections.sort(prices, new Price.AmountComparator());
                                setupPriceList();
                            }
                            else {
                                NotificationHandler.handleServerMessage(InsuranceActivity.this, body);
                            }
                        }
                        catch (Exception e){
                            ToastUtils.showToast(InsuranceActivity.this, "获取失败");
                            e.printStackTrace();
                        }
                        // Reached after success, server error and parse failure alike, so the
                        // dialog opened by showDialog is closed on all three paths. onFailure
                        // closes it as well.
                        dismissDialog();
                    }

                    @Override
                    public void onFailure(NetResponse response) {
                        ToastUtils.showToastById(InsuranceActivity.this, R.string.error_msg);
                        dismissDialog();
                    }
                });

    }

    @Override
    protected void onResume() {
        super.onResume();
        loadPrices();
    }

    private void setupPriceList(){
        // A new list replaces the old one, so the adapter built below and the listener share this
        // same instance. For four prices it becomes [true, false, false, false].
        selections = new ArrayList<>();
        for (int i=0; i<prices.size(); i++){
            if(i==0){
                selections.add(true);
            }
            else{
                selections.add(false);
            }
        }

        priceAdapter = new PriceAdapter(this, prices, selections);
        insuranceRecycler.setAdapter(priceAdapter);
        priceAdapter.setListener(new PriceAdapter.PriceSelectListener() {
            @Override
            public void onPriceSelected(int position, boolean isChecked) {
                // Clearing the list and refilling it with false before setting one slot keeps at
                // most one price selected. If the user unchecks the current price, isChecked is
                // false and no slot is true; submitRecharge then falls back to the first price.
                selections.clear();
                for (int i=0; i<prices.size(); i++){
                        selections.add(false);
                }
                selections.set(position, isChecked);
                priceAdapter.setChecked(selections);
            }
        });
    }

    private void submitRecharge(){
        int deviceId = AppPreferences.getInstance(this).getDeviceId();
        // login stores -1 as the device id on each successful sign-in. That value, or an empty
        // price list, stops the recharge here before any request.
        if(deviceId == -1 || prices.isEmpty()){
            ToastUtils.showToast(this, "充值失败");
            return;
        }
        // Takes the last true flag, and with none true the default 0 picks the first price. For
        // flags [false, true, false], position becomes 1.
        int position = 0;
        for(int i=0; i<selections.size(); i++){
            if(selections.get(i)){
                position = i;
            }
        }

        Price price = prices.get(position);
        NetworkUtils.showNetworkDialog(this);
        showDialog(getString(R.string.dialog_recharge));
        Map<Object, Object> param = new HashMap<>();
        param.put("channel", selectedChannel);
        param.put("duration", price.getMonths());
        // The price amount is sent multiplied by 100, so an amount of 30 goes out as 3000.
        param.put("amount", price.getAmount()*100);
        param.put("bike_id", deviceId);
        Logger.logDebug("请求参数：" + param.toString());
        // Posted with the stored token and 10-second read and write timeouts, given in
        // milliseconds.
        HttpClient.postWithToken().url("https://api.bikeapp.example/v1/recharge")
                .params(param)
                .build()
                .readTimeOut(10000L)
                .writeTimeOut(10000L)
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(NetResponse response) {
                        String body = response.getResult().toString();
                        Logger.logDebug(body);
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            int status = jsonObject.getInt("status");
                            // optString does not throw when payment is absent, so a 200 reply
                            // without it still reaches a pay method.
                            String paymentStr = new JSONObject(body).optString("payment");

                            if(status == 200){
                                // The reply is routed by the channel selected when it arrives, not
                                // the one sent in the request.
                                if(selectedChannel.equals(channelWechat)) {
                                    payWithWeChat(paymentStr);//微信支付
                                } else if (selectedChannel.equals(channelAlipay)) {
                                    payWithAlipay(paymentStr);//支付宝支付
                                }
                            }
                            else {
                                NotificationHandler.handleServerMessage(InsuranceActivity.this, body);
                            }
                        }
                        catch (Exception e){
                            ToastUtils.showToast(InsuranceActivity.this, "充值失败");
                            e.printStackTrace();
                        }
                        dismissDialog();
                    }

                    @Override
                    public void onFailure(NetResponse response) {
                        ToastUtils.showToastById(InsuranceActivity.this, R.string.error_msg);
                        dismissDialog();
                    }
                });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.buy_btn://去支付
                submitRecharge();
                break;
            case R.id.layout_wechat://微信支付
                // Each channel row sets selectedChannel and swaps the two check icons, so exactly
                // one icon shows as selected.
                selectedChannel = channelWechat;
                wechatCheck.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_yes));
                aliCheck.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_no));
                break;
            case R.id.layout_ali://支付宝支付
                selectedChannel = channelAlipay;
                aliCheck.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_yes));
                wechatCheck.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_no));
                break;
            case R.id.layout_more://选择更多支付方式
                // Shows the Alipay row and hides the more row itself, so this click can happen
                // only once.
                layoutAli.setVisibility(View.VISIBLE);
                layoutMore.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 调用支付宝支付
     */
    public void payWithAlipay(final String payInfo) {
        // PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread. The thread
        // hands its result string to payHandler as message 1 instead of touching views.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(InsuranceActivity.this);
                String result = alipay.pay(payInfo, true);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        // 在子线程中调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
