/*
 * Resets a forgotten password using the phone number and an SMS code. While the user types, the
 * phone field is reformatted into a 3-4-4 layout with spaces, and the reset button is enabled only
 * at the full 13-character length. Sending a code posts the space-free phone number, stores the
 * returned "noncestr" and starts a 60-second countdown on a background thread, which reports to
 * the UI through the handler. The reset request is sent only when phone, code and password are
 * non-empty and a nonce has been received; it submits the encoded password and opens the login
 * screen on success.
 */
package com.pelletia.woqu.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelletia.woqu.R;
import com.pelletia.woqu.push.ActivityNavigator;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;
import com.pelletia.woqu.util.NetworkUtils;
import com.pelletia.woqu.util.PasswordEncoder;
import com.pelletia.woqu.util.StringUtils;
import com.pelletia.woqu.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 忘记密码
 */
public class ForgetPwdActivity extends BaseTitleActivity implements View.OnClickListener {

    private TextView codeButton;
    private ImageView visibleButton;
    private EditText phoneEdit, codeEdit, newPwdEdit;
    private Button resetButton;

    /**
     * Seconds left before another code may be requested; it is written by the countdown thread and
     * read by the handler to label the button.
     */
    private int countdown = 60;
    /**
     * Set while a countdown runs and cleared by the handler when the count reaches 0, which also
     * stops the background loop.
     */
    private boolean counting = false;
    private boolean pwdVisible = false;
    /**
     * Empty until a code request succeeds, and resetPassword refuses to send while it is still
     * empty.
     */
    private String nonceStr = "";

    /**
     * Created without an explicit Looper, so it is bound to the thread that builds the activity,
     * the main thread; the countdown thread posts to it so that button changes happen on the UI
     * thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Each tick shows the remaining seconds and keeps the button disabled; at 0 the
                // original label returns and the button is enabled again.
                case 20001:
                    codeButton.setText(countdown + "s");
                    codeButton.setEnabled(false);
                    if (countdown == 0) {
                        counting = false;
                        codeButton.setText(getString(R.string.reg_send_code));
                        codeButton.setEnabled(true);
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        super.initViews();
        initPwdViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the countdown thread, which would otherwise keep posting to this screen.
        counting = false;
    }

    private void initPwdViews() {
        titleView.setText("忘记密码");
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        codeButton = findViewById(R.id.code_btn);
        newPwdEdit = findViewById(R.id.new_pwd_et);
        visibleButton = findViewById(R.id.visible_btn);
        phoneEdit = findViewById(R.id.phone_et);
        codeEdit = findViewById(R.id.code_et);
        resetButton = findViewById(R.id.reset_btn);
        findViewById(R.id.code_btn).setOnClickListener(this);
        findViewById(R.id.visible_btn).setOnClickListener(this);
        findViewById(R.id.reset_btn).setOnClickListener(this);

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilds the text as groups 3-4-4, keeping spaces only at indexes 3 and 8.
                // Example: "13812345678" becomes "138 1" at length 4, then "138 1234 5" at length
                // 9, and finally "138 1234 5678".
                if (s != null && s.length() != 0) {
                    StringBuilder contents = new StringBuilder();
                    for (int i = 0; i < s.length(); i++) {
                        // A space anywhere except index 3 or 8 is dropped, so stray spaces typed
                        // or pasted by the user disappear.
                        if (i != 3 && i != 8 && s.charAt(i) == ' ') {
                            continue;
                        } else {
                            contents.append(s.charAt(i));
                            // When the builder reaches length 4 or 9 and the last character is not
                            // a space, a space is inserted before that character so it moves into
                            // the next group.
                            if ((contents.length() == 4 || contents.length() == 9)
                                    && contents.charAt(contents.length() - 1) != ' ') {
                                contents.insert(contents.length() - 1, ' ');
                            }
                        }
                    }
                    String result = contents.toString();
                    if (!TextUtils.isEmpty(contents.toString().trim())) {
                    }
                    // The text is only rewritten when the result differs; setText calls this
                    // watcher again, and that second pass sees already formatted text and stops.
                    if (!TextUtils.isEmpty(contents.toString().trim()) && !result.equals(s.toString())) {
                        phoneEdit.setText(result);
                        // Moves the cursor to the end, since setText would otherwise leave it at
                        // the start.
                        phoneEdit.setSelection(result.length());
                    }
                    // 13 is 11 digits plus the two inserted spaces; any other length keeps the
                    // reset button disabled. The field is read, not s, which a rewrite above has
                    // left behind.
                    if (phoneEdit.length() == 13) {
                        resetButton.setEnabled(true);
                    } else {
                        resetButton.setEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    //开始倒计时
    private void startCountdown() {
        codeButton.setEnabled(false);
        counting = true;
        // Each call restarts the count from 60 and marks a countdown as running.
        countdown = 60;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The first decrement happens at once, so the button shows "59s" straight away and
                // then one second less after each sleep.
                do {
                    countdown--;
                    handler.sendEmptyMessage(20001);
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (counting && countdown > 0);
            }
        }).start();
    }

    //切换密码可见
    private void toggleVisible() {
        // The icon shows the action the next tap will take, so the "invisible" icon is used while
        // the password is shown as plain text.
        pwdVisible = !pwdVisible;
        if (pwdVisible) {
            visibleButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_login_invisible));
            newPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            visibleButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_login_visible));
            newPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    //发送验证码
    private void sendCode() {
        NetworkUtils.showNetworkDialog(this);
        showDialog(getString(R.string.dialog_code));
        Map<String, String> param = new HashMap<>();
        // getPhone strips the formatting spaces, so the server receives only the digits.
        param.put("phone", getPhone());
        param.put("action", "reset_password");
        HttpClient.post().url("https://api.bikeshare.example/v1/sms_code")
                .params(param)
                .build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(NetResponse response) {
                        String body = response.getResult().toString();
                        try {
                            if (new JSONObject(body).getInt("status") == 200) {
                                // The nonce is stored for resetPassword, and the countdown starts
                                // only after the server accepts the request.
                                nonceStr = new JSONObject(body).getString("noncestr");
                                startCountdown();
                            } else {
                                // On a non-200 status the server's "message" text is shown as a
                                // toast.
                                String msg = new JSONObject(body).getString("message");
                                ToastUtils.showToast(ForgetPwdActivity.this, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismissDialog();
                    }

                    @Override
                    public void onFailure(NetResponse error) {
                        ToastUtils.showToastById(ForgetPwdActivity.this, R.string.error_msg);
                        dismissDialog();
                    }
                });

    }

    //重置密码
    private void resetPassword() {
        // The emptiness checks use the trimmed text, which still contains the formatting spaces;
        // the space-free number is only used when building the request.
        String phone = phoneEdit.getText().toString().trim();
        String password = newPwdEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        if (StringUtils.isEmpty(phone)) {
            ToastUtils.showToastById(ForgetPwdActivity.this, R.string.login_phone_input);
        } else if (StringUtils.isEmpty(code)) {
            ToastUtils.showToastById(ForgetPwdActivity.this, R.string.login_code_input);
        } else if (StringUtils.isEmpty(password)) {
            ToastUtils.showToastById(ForgetPwdActivity.this, R.string.login_pwd_input);
        } else if (nonceStr.equals("")) {
            ToastUtils.showToast(this, "请检查验证码");
        } else {
            NetworkUtils.showNetworkDialog(this);
            showDialog(getString(R.string.dialog_change_pwd));
            Map<String, String> param = new HashMap<>();
            param.put("phone", getPhone());
            param.put("code", code);
            param.put("nonce_str", nonceStr);
            // Only the value returned by PasswordEncoder.encode is sent, never the typed text.
            param.put("password", PasswordEncoder.encode(password));
            HttpClient.put().url("https://api.bikeshare.example/v1/password")
                    .params(param)
                    .build()
                    .execute(new ResponseCallback() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String body = response.getResult().toString();
                            try {
                                if (new JSONObject(body).getInt("status") == 200) {
                                    // On success the login screen is opened; this activity is not
                                    // finished here.
                                    ActivityNavigator.openLogin(ForgetPwdActivity.this);
                                } else {
                                    String msg = new JSONObject(body).getString("message");
                                    ToastUtils.showToast(ForgetPwdActivity.this, msg);
                                }
                            } catch (Exception e) {
                                // A response that cannot be parsed is reported as a failed
                                // password change.
                                ToastUtils.showToast(ForgetPwdActivity.this, "密码修改失败");
                                e.printStackTrace();
                            }
                            dismissDialog();
                        }

                        @Override
                        public void onFailure(NetResponse error) {
                            ToastUtils.showToastById(ForgetPwdActivity.this, R.string.error_msg);
                            dismissDialog();
                        }
                    });
        }
    }

    public String getPhone() {
        return removeSpaces(phoneEdit.getText().toString());
    }

    private String removeSpaces(String str) {
        String dest = "";
        if (str != null) {
            // The pattern matches runs of whitespace, including empty matches, and all of them are
            // replaced with nothing. Example: "138 1234 5678" becomes "13812345678". A null input
            // returns an empty string.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.code_btn:
                sendCode();
                break;
            case R.id.reset_btn:
                resetPassword();
                break;
            case R.id.visible_btn:
                toggleVisible();
                break;
        }
    }
}
