/*
 * Signs a user in with a phone number and password. The phone field is shown as three, four and
 * four digits separated by spaces; it is refilled from the stored phone, and getPhone strips the
 * spaces again before sending. Two text watchers enable the login button. A tap posts the phone
 * and the encoded password, and a 200 reply stores the token, encoded password and phone, resets
 * the device id, uploads the push registration id and opens home. Back must be pressed twice
 * within two seconds to leave.
 */
package com.pelletia.woqu.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelletia.woqu.R;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;
import com.pelletia.woqu.http.okhttp.preferences.AppPreferences;
import com.pelletia.woqu.push.ActivityNavigator;
import com.pelletia.woqu.push.ActivityStack;
import com.pelletia.woqu.util.NetworkUtils;
import com.pelletia.woqu.util.PasswordEncoder;
import com.pelletia.woqu.util.StringUtils;
import com.pelletia.woqu.util.ToastUtils;
import com.umeng.message.PushAgent;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 *@Description 登录页
 */
public class LoginActivity extends BaseTitleActivity implements View.OnClickListener{
    private EditText phoneInput,passwordInput;
    private ImageView visibleToggle;
    private Button loginButton;
    /**
     * Time of the last back press that showed the exit toast; onKeyDown compares against it.
     */
    private long lastBackPress;
    /**
     * Starts false, matching a masked password field. togglePasswordVisibility flips it before
     * applying the icon and the transformation.
     */
    private boolean passwordVisible = false;

    /**
     * 去除空格
     */
    private String stripWhitespace(String s) {
        if (s != null) {
            // The pattern matches any run of whitespace, including empty runs, which replacing
            // with nothing leaves unchanged. So 123 4567 8901 becomes 12345678901, and null
            // becomes an empty result.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(s);
            return m.replaceAll("");
        } else {
            return "";
        }
    }

    public static String getLocalIp() {
        String ip = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress != null && inetAddress instanceof Inet4Address) {
                        if (!inetAddress.getHostAddress().equals("127.0.0.1")) {
                            ip = inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        return ip;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initLoginViews();
    }

    private void initLoginViews() {
        phoneInput = findViewById(R.id.phone_et);
        passwordInput = findViewById(R.id.pwd_et);
        visibleToggle = findViewById(R.id.visible_btn);
        visibleToggle.setOnClickListener(this);
        findViewById(R.id.register_btn).setOnClickListener(this);
        findViewById(R.id.forget_pwd_tv).setOnClickListener(this);

        loginButton = findViewById(R.id.login_btn);
        // Stays disabled until the watchers below see both fields filled. The text color is
        // swapped together with the enabled state.
        loginButton.setEnabled(false);
        loginButton.setTextColor(ContextCompat.getColor(this, R.color.color_text));
        loginButton.setOnClickListener(this);

        // Only the phone is filled in again: the password is kept as its digest alone, so it is
        // typed each time and the login button waits for it.
        String phone = AppPreferences.getInstance(LoginActivity.this).getPhone();

        // Inserts spaces at positions 3 and 8 of the growing string while counting over the stored
        // length, so 12345678901 becomes 123 4567 8901, which is 13 characters. A stored phone
        // shorter than four characters is shown as is.
        StringBuilder sb = new StringBuilder(phone);
        for(int i=0; i<phone.length(); i++){
            if(i == 8 || i == 3){
                sb.insert(i, " ");
            }
        }
        // The text is set before the watchers are attached, so neither watcher fires for this
        // prefill.
        phoneInput.setText(sb.toString());
        phoneInput.setSelection(sb.length());

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This watcher requires only a non-empty trimmed phone, while the phone watcher
                // below requires all 13 characters. Which rule applies depends on which field was
                // edited last.
                String phone = phoneInput.getText().toString().trim();
                if(s.length() == 0 || StringUtils.isEmpty(phone)){
                    loginButton.setEnabled(false);
                    loginButton.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.color_text));
                }
                else{
                    loginButton.setEnabled(true);
                    loginButton.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.color_white));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An emptied phone field returns here before the button state is updated.
                if(s == null || s.length() == 0) return;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < s.length(); i++)
                {
                    // Rebuilds the text from every non-space character plus whatever sits at
                    // indexes 3 and 8. Whenever the result reaches length 4 or 9 without a space
                    // at the end, a space goes before the last character. Typing 1234 builds 1,
                    // 12, 123, 1234, and at length 4 the space goes before the 4, giving 123 4.
                    if (i == 3 || i== 8 || s.charAt(i) != ' ')
                    {
                        sb.append(s.charAt(i));
                        if ((sb.length()==4 || sb.length()==9))
                        {
                            if(sb.charAt(sb.length()-1) != ' ')
                                sb.insert(sb.length()-1 , ' ');
                        }
                    }
                }
                if(!TextUtils.isEmpty(sb.toString().trim())) {
                }
                // setText re-enters this watcher with the formatted text. The second pass builds
                // the same string and stops, which keeps the watcher from looping. The cursor is
                // then moved to the end of the text.
                if (!TextUtils.isEmpty(sb.toString().trim()) && !sb.toString().equals(s.toString())){
                    phoneInput.setText(sb.toString());
                    phoneInput.setSelection(sb.length());
                }
                String password = passwordInput.getText().toString().trim();
                // 13 characters is 11 digits plus the two spaces, and the password must also be
                // non-empty.
                if(phoneInput.length() == 13  && !StringUtils.isEmpty(password)){
                    loginButton.setEnabled(true);
                    loginButton.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.color_white));
                }
                else{
                    loginButton.setEnabled(false);
                    loginButton.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.color_text));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            // The first press, or any press more than 2000 ms after the last toast, only records
            // the time and shows the warning. A second press within that window calls
            // ActivityStack.exitApp and finishes this activity. Both paths return true, so the
            // press is consumed; other keys return false.
            if (System.currentTimeMillis() - lastBackPress > 2000L) {
                lastBackPress = System.currentTimeMillis();
                ToastUtils.showToast(LoginActivity.this, "再按一次退出程序");
            } else {
                ActivityStack.getInstance().exitApp(this);
                finish();
            }
            return true;
        }
        return false;
    }

    /**
     * 登录
     */
    private void login(){
        NetworkUtils.showNetworkDialog(this);
        getLocalIp();
        // getPhone strips the display spaces, so the number is sent without them.
        final String phone = getPhone();
        final String password = passwordInput.getText().toString().trim();

        if(StringUtils.isEmpty(phone)){
            ToastUtils.showToast(this, "请输入账号");
            return;
        }
        if(StringUtils.isEmpty(password)){
            ToastUtils.showToast(this, "请输入密码");
            return;
        }

        showDialog(getString(R.string.dialog_login));
        NetworkUtils.showNetworkDialog(this);
        Map<Object, Object> params = new HashMap<>();
        params.put("phone", phone);
        // Only PasswordEncoder's encoding of the trimmed password is sent, and the same encoding
        // is what gets stored on success.
        params.put("password", PasswordEncoder.encode(password));
        HttpClient.post().url("https://api.bikeapp.example/v1/login")
                .params(params)
                .build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(NetResponse response) {

                        String json = response.getResult().toString();
                        try {
                            int status = new JSONObject(json).getInt("status");
                            // message is read with getString before status is checked. A reply
                            // without it therefore throws even on status 200, and the catch toasts
                            // the exception text.
                            String message = new JSONObject(json).getString("message");

                            if(status == 200) {
                                // Resets the stored device id to -1, a value submitRecharge in the
                                // recharge screen refuses to proceed with.
                                AppPreferences.getInstance(LoginActivity.this).setDeviceId(-1);
                                String token = new JSONObject(json).getJSONObject("user").getString("token");
                                AppPreferences.getInstance(LoginActivity.this.getApplicationContext()).setToken(token);
                                AppPreferences.getInstance(LoginActivity.this.getApplicationContext()).setUserPwd(PasswordEncoder.encode(password));
                                AppPreferences.getInstance(LoginActivity.this.getApplicationContext()).setPhone(phone);

                                //上传token
                                uploadPushToken();
                                //跳转主页
                                ActivityNavigator.openHome(LoginActivity.this);
                            }
                            else{
                                ToastUtils.showToast(LoginActivity.this, message);
                            }
                        }
                        catch (Exception e){
                            ToastUtils.showToast(LoginActivity.this, e.getMessage());
                            e.printStackTrace();
                        }
                        // Closes the login dialog after success, server error and parse failure
                        // alike.
                        dismissDialog();
                    }

                    @Override
                    public void onFailure(NetResponse response) {
                        ToastUtils.showToast(LoginActivity.this, LoginActivity.this.getString(R.string.error_msg));
                        dismissDialog();
                    }
                });
    }

    /**
     * 上传token
     */
    private void uploadPushToken(){
        // Nothing is sent when the push agent has no registration id yet.
        String pushToken = PushAgent.getInstance(this).getRegistrationId();
        if(!StringUtils.isEmpty(pushToken)){
            Map<Object, Object> params = new HashMap<>();
            params.put("action", "ack");
            params.put("platform", "android");
            params.put("push_token", pushToken);
            HttpClient.postWithToken().url("https://api.bikeapp.example/v1/push_token")
                    .params(params)
                    .build()
                    .execute(new ResponseCallback() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String json = response.getResult().toString();
                            try {
                                int status = new JSONObject(json).getInt("status");
                                String message = new JSONObject(json).getString("message");

                                if(status==200){
                                    //跳转主页
                                    ActivityNavigator.openHome(LoginActivity.this);
                                }
                                else{
                                    ToastUtils.showToast(LoginActivity.this,message);
                                }
                            }
                            catch (Exception e){
                                ToastUtils.showToast(LoginActivity.this, LoginActivity.this.getString(R.string.error_msg));
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(NetResponse response) {
                        }
                    });
        }
    }

    private void togglePasswordVisibility() {
        passwordVisible = !passwordVisible;
        if (passwordVisible) {
            visibleToggle.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_login_invisible));
            // HideReturnsTransformationMethod shows the characters as plain text, and
            // PasswordTransformationMethod masks them again.
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            visibleToggle.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_login_visible));
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * 获取去除空格后的手机号
     */
    public String getPhone() {
        return stripWhitespace(phoneInput.getText().toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.register_btn://注册新用户
                ActivityNavigator.openRegister(LoginActivity.this);
                break;
            case R.id.login_btn://登录
                login();
                break;
            case R.id.visible_btn://切换眼睛
                togglePasswordVisibility();
                break;
            case R.id.forget_pwd_tv://忘记密码
                ActivityNavigator.openForgetPwd(LoginActivity.this);
                break;
        }
    }

}
