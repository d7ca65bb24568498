/*
 * Lets the user move the account to a new phone number in two network steps: an SMS code request
 * that returns a nonce, then a submission of the new number, code, nonce and encoded password. The
 * nonce from the first reply is kept in nonceStr, and submission refuses to send until it is set,
 * so the steps must happen in that order. After a code request succeeds, a worker thread counts
 * down from 60 and posts a tick each second to countdownHandler, which keeps the code button
 * disabled until the count reaches zero. A text watcher groups the typed number as 3-4-4 digits,
 * and each request sends it with all whitespace removed.
 */
package com.pelletia.woqu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelletia.woqu.R;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;
import com.pelletia.woqu.util.NetworkUtils;
import com.pelletia.woqu.util.NotificationHandler;
import com.pelletia.woqu.util.PasswordEncoder;
import com.pelletia.woqu.util.StringUtils;
import com.pelletia.woqu.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ChangePhoneActivity extends BaseTitleActivity implements View.OnClickListener{

    private TextView codeBtn;
    private EditText codeEt;
    private EditText phoneEt;
    private EditText pwdEt;
    private Button confirmBtn;

    /**
     * Seconds left before another code may be requested; the worker thread decrements it and the
     * handler reads it to label the button.
     */
    private int countdownSeconds = 60;
    /**
     * The worker thread keeps running only while this is true and the count is at least 1, which
     * is how onDestroy stops it.
     */
    private boolean counting = false;
    private boolean noncePending = false;
    /**
     * Filled by a successful code request and sent back with the phone change; while it is still
     * the empty string, submission is blocked.
     */
    private String nonceStr = "";

    /**
     * Built during construction on the main thread, so ticks posted from the worker thread update
     * the button on the UI thread.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Countdown tick
                case 20001:
                    codeBtn.setText(countdownSeconds + "s");
                    codeBtn.setEnabled(false);
                    // At zero the button gets its send label back and is enabled again; the
                    // listener set here calls requestSmsCode directly, replacing the activity's
                    // onClick for this button.
                    if (countdownSeconds == 0) {
                        counting = false;
                        codeBtn.setText(getString(R.string.reg_send_code));
                        codeBtn.setEnabled(true);
                        codeBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestSmsCode();
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 正则去除空白字符
     */
    private String removeWhitespace(String text) {
        String stripped = "";
        if (text != null) {
            // The pattern also matches empty runs of whitespace, so replaceAll drops every space,
            // tab and line break: "123 4567 8901" becomes "12345678901", and null input gives the
            // empty string.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(text);
            stripped = m.replaceAll("");
        }
        return stripped;
    }

    private void setupViews() {
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setVisibility(View.GONE);
        codeBtn = findViewById(R.id.code_btn);
        pwdEt = findViewById(R.id.pwd_et);
        codeEt = findViewById(R.id.code_et);
        phoneEt = findViewById(R.id.phone_et);
        findViewById(R.id.code_btn).setOnClickListener(this);
        confirmBtn = findViewById(R.id.yes_btn);
        confirmBtn.setOnClickListener(this);
        phoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field is left alone, so the confirm button keeps whatever state it had.
                if (s != null && s.length() != 0) {
                    // Format the number as "xxx xxxx xxxx"
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < s.length(); i++) {
                        // Spaces survive only at positions 3 and 8, where the format puts them;
                        // any other space, such as one left after deleting a digit, is dropped.
                        if (i != 3 && i != 8 && s.charAt(i) == ' ') {
                            continue;
                        } else {
                            sb.append(s.charAt(i));
                            // Once the built text reaches 4 or 9 characters ending in a non-space,
                            // a space goes in before that last character: typing 12345678901 gives
                            // "123 4", then "123 4567 8", and finally "123 4567 8901".
                            if ((sb.length() == 4 || sb.length() == 9)
                                    && sb.charAt(sb.length() - 1) != ' ') {
                                sb.insert(sb.length() - 1, ' ');
                            }
                        }
                    }
                    // The field is rewritten only when formatting changed it; setText calls this
                    // watcher again, and on that pass the text already matches, so the recursion
                    // stops.
                    if (!TextUtils.isEmpty(sb.toString().trim())
                            && !sb.toString().equals(s.toString())) {
                        phoneEt.setText(sb.toString());
                        phoneEt.setSelection(sb.length());
                    }
                    // 13 characters means 11 digits plus the two group spaces, the only length
                    // that enables confirmation.
                    if (phoneEt.length() == 13) {
                        confirmBtn.setEnabled(true);
                    } else {
                        confirmBtn.setEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Called only after a code request succeeds; it resets the count to 60 and disables the button
     * before the worker starts.
     */
    private void startCountdown() {
        codeBtn.setEnabled(false);
        counting = true;
        countdownSeconds = 60;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass decrements, posts a tick and then sleeps one second, so the labels run
                // from 59s down to 0s over about a minute.
                while (true) {
                    countdownSeconds--;
                    countdownHandler.sendEmptyMessage(20001);
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!counting || countdownSeconds < 1) {
                        break;
                    }
                }
            }
        }).start();
    }

    /* Request the sms code */
    private void requestSmsCode() {
        NetworkUtils.showNetworkDialog(this);
        showDialog(getString(R.string.dialog_code));
        // The number comes from getPhone, so the display spaces are removed before sending.
        Map<String, String> params = new HashMap<>();
        params.put("phone", getPhone()); // Set the phone
        params.put("action", "reset_phone");
        HttpClient.post().url("https://api.service.example/v1/sms_code").params(params).build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(NetResponse response) {
                        String result = response.getResult().toString();
                        int status;
                        try {
                            status = new JSONObject(result).getInt("status");
                            // Only status 200 stores the nonce and starts the countdown; any other
                            // status hands the raw body to NotificationHandler and leaves the
                            // button usable.
                            if (status == 200) {
                                nonceStr = new JSONObject(result).getString("noncestr");
                                // Start the countdown
                                startCountdown();
                            } else {
                                NotificationHandler.handleServerMessage(ChangePhoneActivity.this, result);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // This runs after the try/catch, so the progress dialog also closes when
                        // parsing failed.
                        dismissDialog();
                    }

                    @Override
                    public void onFailure(NetResponse response) {
                        ToastUtils.showToast(ChangePhoneActivity.this, getString(R.string.error_msg));
                        dismissDialog();
                    }
                });
    }

    private void submitPhoneChange() {
        String phone = phoneEt.getText().toString().trim();
        String pwd = pwdEt.getText().toString().trim();
        String code = codeEt.getText().toString().trim();
        // Checks run in the order phone, code, password, nonce, and only the first missing one is
        // reported; the phone check uses the trimmed text.
        if (StringUtils.isEmpty(phone)) {
            ToastUtils.showToastById(this, R.string.login_phone_input);
        } else if (StringUtils.isEmpty(code)) {
            ToastUtils.showToastById(this, R.string.login_code_input);
        } else if (StringUtils.isEmpty(pwd)) {
            ToastUtils.showToastById(this, R.string.login_pwd_input);
        } else if (nonceStr.equals("")) {
            ToastUtils.showToast(this, "mNoncestr:" + nonceStr);
        } else {
            NetworkUtils.showNetworkDialog(this);
            showDialog(getString(R.string.dialog_code));
            Map<String, String> params = new HashMap<>();
            params.put("phone", getPhone()); // Set the phone
            params.put("code", code);
            params.put("nonce_str", nonceStr);
            // The password is sent in PasswordEncoder's encoded form, not as typed.
            params.put("password", PasswordEncoder.encode(pwd));

            HttpClient.post().url("https://api.service.example/v1/phone").params(params).build()
                    .execute(new ResponseCallback() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String result = response.getResult().toString();
                            int status;
                            try {
                                status = new JSONObject(result).getInt("status");
                                // On success the caller receives the new number without spaces
                                // under the phone extra, with RESULT_OK, and the screen closes.
                                if (status == 200) {
                                    Intent data = new Intent();
                                    data.putExtra("phone", getPhone());
                                    setResult(RESULT_OK, data);
                                    finish();
                                } else {
                                    NotificationHandler.handleServerMessage(ChangePhoneActivity.this, result);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dismissDialog();
                        }

                        @Override
                        public void onFailure(NetResponse response) {
                            ToastUtils.showToast(ChangePhoneActivity.this, getString(R.string.error_msg));
                            dismissDialog();
                        }
                    });
        }
    }

    public String getPhone() {
        return removeWhitespace(phoneEt.getText().toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.code_btn:
                requestSmsCode();
                break;
            case R.id.yes_btn:
                submitPhoneChange();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);
        initViews();
        // setupViews uses backView and titleView, so it runs after setContentView and initViews.
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the countdown thread, which would otherwise keep posting to this screen.
        counting = false;
    }
}
