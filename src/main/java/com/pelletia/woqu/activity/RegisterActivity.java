/*
 * Drives phone-number sign-up: the phone field is regrouped as 3-4-4 digits while typing, an SMS
 * code is requested, a 60-second resend countdown runs on a background thread, and registration is
 * submitted, followed by an automatic login with the same credentials. The sms_code reply supplies
 * nonceStr, and register refuses to send while it is empty, so the code must be requested first on
 * the same screen instance. The countdown thread writes countdown and reads counting, while the
 * main-thread handler renders countdown. A successful register calls login, which stores the token
 * and encoded password before registerPushToken posts the push registration id.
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
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;
import com.pelletia.woqu.http.okhttp.preferences.AppPreferences;
import com.pelletia.woqu.push.ActivityNavigator;
import com.pelletia.woqu.util.NetworkUtils;
import com.pelletia.woqu.util.NotificationHandler;
import com.pelletia.woqu.util.PasswordEncoder;
import com.pelletia.woqu.util.StringUtils;
import com.pelletia.woqu.util.ToastUtils;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegisterActivity extends BaseTitleActivity implements View.OnClickListener {

    /**
     * Only identifies countdown ticks inside handleMessage; the value itself carries no meaning.
     */
    private static final int MSG_SMS_COUNTDOWN = 20001;

    private EditText phoneEt;
    private EditText codeEt;
    private EditText pwdEt;

    private TextView codeBtn;

    private Button registerBtn;

    private ImageView visibleBtn;
    private TextView protocolTv;

    /**
     * Seconds left before the code can be resent. It is reset to 60 by startCountdown and
     * decremented before each tick is posted, so the first label shown is 59s.
     */
    private int countdown = 60;
    /**
     * Loop flag for the countdown thread. It is set in startCountdown and cleared either when the
     * handler sees zero or in onDestroy.
     */
    private boolean counting = false;
    private boolean passwordVisible = false;

    /**
     * Empty until a successful sms_code reply fills it. It is sent back as nonce_str with the
     * registration request.
     */
    private String  nonceStr ="";

    /**
     * Created through the no-argument constructor, so it binds to the looper of the thread that
     * builds the activity, and these UI updates run on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SMS_COUNTDOWN:
                    // The label reads countdown when the message is handled, not when it was sent.
                    // Each tick keeps the button disabled until the value reaches 0; the sixtieth
                    // tick carries 0 and restores the send label and click.
                    codeBtn.setText(countdown + "s");
                    codeBtn.setEnabled(false);
                    if (countdown == 0) {
                        counting = false;
                        codeBtn.setText(getString(R.string.reg_send_code));
                        codeBtn.setEnabled(true);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        bindViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the countdown thread, which would otherwise keep posting to this screen.
        counting = false;
    }

    /** 去空格 */
    private String stripSpaces(String s) {
        // The alternation removes every whitespace character; the empty matches of \s* are
        // replaced by nothing. For example, "138 1234 5678" becomes "13812345678", and null gives
        // "".
        return s != null ? Pattern.compile("\\s*|\t|\r|\n").matcher(s).replaceAll("") : "";
    }


    /*登陆*/
    private void login(String phone, final String password) {

        // The password is sent in the form returned by PasswordEncoder.encode, which is the same
        // form register uses.
        showDialog(getString(R.string.dialog_login));
        NetworkUtils.showNetworkDialog(this);
        Map map = new HashMap<>();
        map.put("phone", phone);
        map.put("password", PasswordEncoder.encode(password));

        // On status 200, the token is read from user.token and saved, then push registration runs
        // and the home screen opens. Any other status shows the server message. dismissDialog sits
        // after the try/catch, so it runs on every success path.
        HttpClient.post().url("https://api.service.example/v1/login").params(map).build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(NetResponse response) {
                String result = response.getResult().toString();
                try {
                    int status = new JSONObject(result).getInt("status");
                    // message is read before status is compared, so a body without it goes to the
                    // catch branch and shows the generic failure toast, whatever the status.
                    String message = new JSONObject(result).getString("message");
                    if (status == 200) {
                        String token = new JSONObject(result).getJSONObject("user").getString("token");

                        AppPreferences appPreferences  = AppPreferences.getInstance(getApplicationContext());
                        appPreferences.setToken(token);
                        appPreferences.setUserPwd(PasswordEncoder.encode(password));

                        // Runs after setToken, so the push request is issued once the new token is
                        // stored.
                        registerPushToken();

                        ActivityNavigator.openHome(RegisterActivity.this);
                    } else {
                        ToastUtils.showToast(RegisterActivity.this, message);
                    }
                } catch (Exception e) {
                    ToastUtils.showToast(RegisterActivity.this, "登录失败");
                    e.printStackTrace();
                }
                dismissDialog();
            }

            @Override
            public void onFailure(NetResponse response) {
                ToastUtils.showToastById(RegisterActivity.this, R.string.error_msg);
                dismissDialog();
            }
        });
    }

    private void bindViews() {
        phoneEt = findViewById(R.id.phone_et);
        codeEt = findViewById(R.id.code_et);
        pwdEt = findViewById(R.id.pwd_et);
        codeBtn = findViewById(R.id.code_btn);
        visibleBtn = findViewById(R.id.visible_btn);
        protocolTv = findViewById(R.id.protocol_tv);

        protocolTv.setOnClickListener(this);
        visibleBtn.setOnClickListener(this);

        registerBtn = findViewById(R.id.register_btn);
        registerBtn.setOnClickListener(this);
        // Looks up the same view as codeBtn; both paths end in onClick.
        findViewById(R.id.code_btn).setOnClickListener(this);
        phoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field returns here before the enable check below, so registerBtn keeps
                // its previous state.
                if (null == s || s.length() == 0) return;
                // 按 3-4-4 格式插入空格
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < s.length(); i++) {
                    // A space is kept only at source positions 3 and 8, where the group separators
                    // belong; any other space is dropped and regenerated below.
                    if (i != 3 && i != 8 && s.charAt(i) == ' ') {
                        continue;
                    } else {
                        sb.append(s.charAt(i));
                        // Reaching length 4 or 9 with a digit puts a space before that digit.
                        // Tracing "13812345678": "1381" becomes "138 1", then "138 12345" becomes
                        // "138 1234 5", and the result is "138 1234 5678".
                        if ((sb.length() == 4 || sb.length() == 9)
                                && sb.charAt(sb.length() - 1) != ' ') {
                            sb.insert(sb.length() - 1, ' ');
                        }
                    }
                }
                String mobileStr = sb.toString().trim();
                // setText fires onTextChanged again. That second pass yields identical text and
                // stops here, so the guard ends the recursion. The cursor is then moved to the
                // end.
                if (!TextUtils.isEmpty(mobileStr) && !sb.toString().equals(s.toString())) {
                    phoneEt.setText(sb.toString());
                    phoneEt.setSelection(sb.length());
                }


                // 13 characters means 11 digits plus the two separators.
                if (phoneEt.length() == 13) {
                    registerBtn.setEnabled(true);
                } else {
                    registerBtn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Called only after a successful sms_code reply.
     */
    private void startCountdown() {
        codeBtn.setEnabled(false);
        counting = true;
        countdown = 60;

        // Each pass decrements, posts a tick, then sleeps one second, so the first label appears
        // at once. The loop ends after reaching 0 or once counting is cleared.
        new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    countdown--;
                    handler.sendEmptyMessage(MSG_SMS_COUNTDOWN);
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (counting && countdown > 0);
            }
        }).start();
    }

    /** 发送短信验证码 */
    private void sendSmsCode() {
        NetworkUtils.showNetworkDialog(this);
        showDialog(getString(R.string.dialog_code));

        // The phone is sent without spaces, via getPhone, and the action value marks the code as
        // being for registration.
        Map map = new HashMap<>();
        map.put("phone", getPhone());
        map.put("action", "register");
        HttpClient.post().url("https://api.service.example/v1/sms_code").params(map).build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(NetResponse response) {
                String result = response.getResult().toString();
                try {
                    int status = new JSONObject(result).getInt("status");
                    if (status == 200) {
                        // Stored for register, which sends it as nonce_str together with the typed
                        // code.
                        nonceStr = new JSONObject(result).getString("noncestr");
                        startCountdown();
                    } else {
                        String error_info = new JSONObject(result).getString("message");
                        ToastUtils.showToast(RegisterActivity.this, error_info);
                    }
                } catch (Exception e) {
                    // A malformed reply is only logged; nonceStr stays as it was and no countdown
                    // starts.
                    e.printStackTrace();
                }
                dismissDialog();
            }

            @Override
            public void onFailure(NetResponse response) {
                ToastUtils.showToastById(RegisterActivity.this, R.string.error_msg);
                dismissDialog();
            }


        });
    }

    /**
     * While visible, HideReturnsTransformationMethod shows the plain text; otherwise the field is
     * masked again.
     */
    private void togglePasswordVisibility() {
        passwordVisible = !passwordVisible;
        if (passwordVisible) {
            visibleBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_login_invisible));
            pwdEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            visibleBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_login_visible));
            pwdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    private void register() {
        // The trimmed phone still holds its separators and is used only for the emptiness check.
        // The request uses getPhone instead. The password is trimmed, so surrounding spaces never
        // reach the encoder.
        final String phone = phoneEt.getText().toString().trim();
        final String password = pwdEt.getText().toString().trim();
        String code = codeEt.getText().toString().trim();

        // The checks run in order: phone, code, password, then nonce. Only the first failure is
        // reported, and nothing is sent.
        if (StringUtils.isEmpty(phone)) {
            ToastUtils.showToastById(this, R.string.login_phone_input);
        } else if (StringUtils.isEmpty(code)) {
            ToastUtils.showToastById(this, R.string.login_code_input);
        } else if (StringUtils.isEmpty(password)) {
            ToastUtils.showToastById(this, R.string.login_pwd_input);
        } else if (nonceStr.equals("")) {
            ToastUtils.showToast(this, "请检查验证码");
        } else {
            NetworkUtils.showNetworkDialog(this);
            showDialog(getString(R.string.dialog_login));
            Map map = new HashMap<>();
            map.put("phone", getPhone());
            map.put("code", code);
            map.put("nonce_str", nonceStr);
            map.put("password", PasswordEncoder.encode(password));

            HttpClient.post().url("https://api.service.example/v1/register").params(map).build().execute(new ResponseCallback() {
                @Override
                public void onSuccess(NetResponse response) {
                    String result = response.getResult().toString();
                    try {
                        int status = new JSONObject(result).getInt("status");
                        if (status == 200) {
                            // On 200, login is started with the same plain password, which login
                            // then encodes itself.
                            login(getPhone(), password);
                        } else {
                            // A non-200 status hands the whole body to NotificationHandler to
                            // report.
                            NotificationHandler.handleServerMessage(RegisterActivity.this, result);
                        }
                    } catch (Exception e) {
                        ToastUtils.showToast(RegisterActivity.this, "注册失败");
                        e.printStackTrace();
                    }
                    dismissDialog();
                }

                @Override
                public void onFailure(NetResponse response) {
                    ToastUtils.showToastById(RegisterActivity.this, R.string.error_msg);
                    dismissDialog();
                }

            });
        }

    }


    /*注册推送*/
    private void registerPushToken(){
        // The registration id comes from PushAgent and is posted with action ack and platform
        // android.
        String push_token = PushAgent.getInstance(this).getRegistrationId();

        Map map = new HashMap<>();
        map.put("action", "ack");
        map.put("platform", "android");
        map.put("push_token", push_token);

        // The reply is read but not acted on, and failure is ignored, so push registration never
        // blocks reaching the home screen.
        HttpClient.postWithToken().url("https://api.service.example/v1/push_token").params(map).build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(NetResponse response) {
                response.getResult().toString();
            }

            @Override
            public void onFailure(NetResponse response) {

            }
        });
    }

    /**
     * Strips the display separators, for example "138 1234 5678" becomes "13812345678".
     */
    public String getPhone() {
        return stripSpaces(phoneEt.getText().toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.code_btn:
                sendSmsCode();
                break;
            case R.id.register_btn:
                register();
                break;
            case R.id.visible_btn:
                togglePasswordVisibility();
                break;
            case R.id.protocol_tv:
                ActivityNavigator.openProtocol(this,"http://www.service.example/register_agreement.html");
                break;
            default:
                break;
        }
    }
}
