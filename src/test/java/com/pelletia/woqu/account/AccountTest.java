/*
 * Drives the account screens in Robolectric against a stub API server. Each test starts an
 * activity, types into its fields and clicks, then checks three things: which activity was started
 * next, what the stored preferences hold, and what the server answers for the same account. The
 * base class supplies the preferences, direct server calls, recording of named URLs and polling
 * with waitFor. The private helpers send a back key, search the app's log for a request path, and
 * read the status field of a JSON reply.
 */
package com.pelletia.woqu.account;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.pelletia.woqu.AppTestBase;
import com.pelletia.woqu.R;
import com.pelletia.woqu.activity.ForgetPwdActivity;
import com.pelletia.woqu.activity.HomeActivity;
import com.pelletia.woqu.activity.LaunchActivity;
import com.pelletia.woqu.activity.LoginActivity;
import com.pelletia.woqu.activity.RegisterActivity;
import com.pelletia.woqu.util.PasswordEncoder;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import okhttp3.HttpUrl;
import stubapi.StubApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1-4 and 7: launch, log in, register, reset a forgotten password, leave with two back presses. */
public class AccountTest extends AppTestBase {

    @Test
    public void launchOpensLoginWithoutTokenAndHomeWithOne() {
        // The two idles bracket the launch delay. Nothing is started after idle(900), but login is
        // started after a further idle(200).
        Activity launch = start(LaunchActivity.class);
        idle(900);
        assertNull(takeStarted());
        idle(200);
        assertEquals(LoginActivity.class.getName(), justStarted().getComponent().getClassName());
        assertTrue(launch.isFinishing());

        // Only a non-empty saved token is set here; the server is never asked whether it is valid,
        // yet launch still routes to home.
        prefs().setToken("saved");
        start(LaunchActivity.class);
        idle(1100);
        assertEquals(HomeActivity.class.getName(), justStarted().getComponent().getClassName());
    }

    /** The whole phone pasted after the password enables login; only the password's digest is kept, and not shown again; all goes over https. */
    @Test
    public void loginSavesAccountSendsPushIdAndOpensHome() throws Exception {
        // Recording begins before the screen opens, so every named URL the login flow touches is
        // later checked by assertAllHttps.
        List<HttpUrl> named = recordNamedUrls();
        LoginActivity login = start(LoginActivity.class);
        // The password goes in first and the phone last, so the button is checked only once the
        // second field fills.
        type(login, R.id.pwd_et, PASSWORD);
        type(login, R.id.phone_et, PHONE);
        // The phone field shows the number split into 3-4-4 groups with spaces.
        assertEquals("138 0013 8000", text(login, R.id.phone_et));
        assertTrue(login.findViewById(R.id.login_btn).isEnabled());
        login.findViewById(R.id.login_btn).performClick();

        assertOpened(HomeActivity.class);
        assertEquals(PHONE, prefs().getPhone());
        // Only the PasswordEncoder digest is stored. The unbind test in BikesTest compares a typed
        // password against this same kind of digest.
        assertEquals(PasswordEncoder.encode(PASSWORD), prefs().getUserPwd());
        String token = prefs().getToken();
        // Proves the saved token is one the server accepts, not merely a non-empty string.
        assertEquals(200, status(call("GET", "v1/user", null, token)));
        String pushId = PushAgent.getInstance(app).getRegistrationId();
        assertFalse(pushId.isEmpty());
        // Polled rather than asserted at once, so the push id may reach the server after home is
        // opened.
        waitFor(() -> pushId.equals(server.pushToken(PHONE)));
        assertAllHttps(named);

        // A fresh login screen prefills the saved phone but leaves the password field empty.
        LoginActivity again = start(LoginActivity.class);
        assertEquals("138 0013 8000", text(again, R.id.phone_et));
        assertEquals("", text(again, R.id.pwd_et));
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.pwd_et, PASSWORD);
        // With only a password typed, the account toast appears; with only a phone, the password
        // toast.
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入账号", toast());
        type(login, R.id.phone_et, PHONE);
        type(login, R.id.pwd_et, "");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入密码", toast());
        idle(500);
        // After idling, the request log holds no /v1/login, so both empty-field checks stop before
        // any request is made.
        assertFalse(sent("/v1/login"));

        // A wrong password does reach the server. Its error toast arrives asynchronously, hence
        // waitFor, and afterwards no token or phone is saved and no screen is started.
        type(login, R.id.pwd_et, "wrong1");
        login.findViewById(R.id.login_btn).performClick();
        waitFor(() -> "手机号或密码错误".equals(toast()));
        assertEquals("", prefs().getToken());
        assertEquals("", prefs().getPhone());
        assertNull(takeStarted());
    }

    @Test
    public void registerWithSmsCodeLogsInAndOpensHome() throws Exception {
        // A second phone, not PHONE, so that registering creates a new account on the stub server.
        String phone = "13900139000";
        List<HttpUrl> named = recordNamedUrls();
        RegisterActivity register = start(RegisterActivity.class);
        type(register, R.id.phone_et, phone);
        // register_btn is already enabled with only the phone typed; the code and password are
        // checked on click, as the next test shows.
        assertTrue(register.findViewById(R.id.register_btn).isEnabled());
        register.findViewById(R.id.code_btn).performClick();
        // The code button counts down: it reads 59s after the request, stays disabled, then reads
        // 58s.
        waitFor(() -> "59s".equals(text(register, R.id.code_btn)));
        assertFalse(register.findViewById(R.id.code_btn).isEnabled());
        waitFor(() -> "58s".equals(text(register, R.id.code_btn)));

        // lastCode returns the code the stub server issued for this phone, so the form receives
        // the real code.
        type(register, R.id.code_et, StubApiServer.lastCode(phone));
        type(register, R.id.pwd_et, "abc123");
        register.findViewById(R.id.register_btn).performClick();
        assertOpened(HomeActivity.class);
        assertEquals(200, status(call("GET", "v1/user", null, prefs().getToken())));
        // A fresh login with the same password proves the server stored it, beyond the token the
        // register reply gave.
        assertEquals(200, status(login(phone, "abc123")));
        assertEquals(PasswordEncoder.encode("abc123"), prefs().getUserPwd());
        // Unlike the login test, only the presence of a push token is checked, not its exact
        // value.
        waitFor(() -> server.pushToken(phone) != null);
        assertAllHttps(named);
    }

    @Test
    public void registerBeforeAskingForCodeToastsAndSendsNothing() throws Exception {
        RegisterActivity register = start(RegisterActivity.class);
        type(register, R.id.phone_et, "13900139000");
        type(register, R.id.code_et, "123456");
        type(register, R.id.pwd_et, "abc123");
        // Every field is filled, but the code button was never pressed. The screen refuses locally
        // with the code toast, and no /v1/register is sent.
        register.findViewById(R.id.register_btn).performClick();
        assertEquals("请检查验证码", toast());
        idle(500);
        assertFalse(sent("/v1/register"));
    }

    @Test
    public void forgottenPasswordIsResetFromLogin() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.forget_pwd_tv).performClick();
        // justStarted returns the intent the login screen fired. Starting ForgetPwdActivity with
        // that same intent keeps any extras it carried.
        Intent next = justStarted();
        assertEquals(ForgetPwdActivity.class.getName(), next.getComponent().getClassName());
        ForgetPwdActivity forget = start(ForgetPwdActivity.class, next);

        type(forget, R.id.phone_et, PHONE);
        assertTrue(forget.findViewById(R.id.reset_btn).isEnabled());
        forget.findViewById(R.id.code_btn).performClick();
        waitFor(() -> "59s".equals(text(forget, R.id.code_btn)));
        type(forget, R.id.code_et, StubApiServer.lastCode(PHONE));
        type(forget, R.id.new_pwd_et, "654321");
        forget.findViewById(R.id.reset_btn).performClick();

        // The reset returns to login. Afterwards the new password logs in with 200 and the old
        // PASSWORD gets 400002.
        assertOpened(LoginActivity.class);
        assertEquals(200, status(login(PHONE, "654321")));
        assertEquals(400002, status(login(PHONE, PASSWORD)));
    }

    @Test
    public void twoBackPressesWithinTwoSecondsLeaveTheApp() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // A second activity is open so the test can see that the exit finishes both, not only the
        // one that receives the key.
        RegisterActivity other = start(RegisterActivity.class);
        back(login);
        // A first press only toasts and arms a two-second window.
        assertEquals("再按一次退出程序", toast());
        assertFalse(login.isFinishing() || other.isFinishing());
        Thread.sleep(2100); // the app reads the wall clock
        // The window has lapsed, so this press only re-arms it; the next one, inside the window,
        // finishes both activities.
        back(login);
        assertFalse(login.isFinishing());
        back(login);
        assertTrue(login.isFinishing() && other.isFinishing());

        // After sign-in, home follows the same rule. Its first back does not finish it, and its
        // second finishes home and the login screen below it.
        signIn();
        HomeActivity home = start(HomeActivity.class);
        LoginActivity below = start(LoginActivity.class);
        back(home);
        assertFalse(home.isFinishing());
        back(home);
        assertTrue(home.isFinishing() && below.isFinishing());
    }

    private static void back(Activity activity) {
        // Only ACTION_DOWN is dispatched, and that single event is enough for each press to be
        // counted.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** True when the app sent a request to path (its request log). */
    private static boolean sent(String path) {
        // Scans the Robolectric log for tag woqu. Request lines begin with "--> ", so any such
        // line containing the path counts, including a match inside a longer URL.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("woqu")) {
            if (item.msg.startsWith("--> ") && item.msg.contains(path)) {
                return true;
            }
        }
        return false;
    }

    private static int status(String reply) {
        // getIntValue yields 0 when status is absent, so a reply without the field reads as 0
        // rather than throwing.
        return JSON.parseObject(reply).getIntValue("status");
    }
}
