/*
 * Drives the app's real user-centre, change-phone, feedback and about screens under Robolectric
 * against the test server held by the base class. Each test clicks views, then waits for toasts,
 * view text, started intents or the server's own user record to change. Most tests sign in first
 * and read the server record back through user(), so a check covers both what the screen shows and
 * what the server stored. Started screens are taken one at a time, in order, and takeStarted is
 * overridden so that permission requests never take a turn. Native graphics mode gives bitmaps
 * real pixels, which roundPicture and the red-centre check depend on.
 */
package com.pelletia.woqu.user;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.pelletia.woqu.AppTestBase;
import com.pelletia.woqu.R;
import com.pelletia.woqu.activity.AboutActivity;
import com.pelletia.woqu.activity.BikeDetailActivity;
import com.pelletia.woqu.activity.BikesActivity;
import com.pelletia.woqu.activity.ChangePhoneActivity;
import com.pelletia.woqu.activity.FeedbackActivity;
import com.pelletia.woqu.activity.HomeActivity;
import com.pelletia.woqu.activity.LaunchActivity;
import com.pelletia.woqu.activity.LoginActivity;
import com.pelletia.woqu.activity.UserActivity;
import com.pelletia.woqu.model.Bike;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;

import okhttp3.HttpUrl;

import stubapi.StubApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 6 and 17-21: change phone, log out, the user tab, change name, change portrait, feedback, about. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserTest extends AppTestBase {
    /**
     * This number differs from the signed-in PHONE and must be unregistered on the server, because
     * a code request for a registered number is refused.
     */
    private static final String NEW_PHONE = "13700137000";

    @Test
    public void userTabShowsProfileAndCurrentBikeAndOpensScreens() throws Exception {
        signIn();
        // Bike 2 becomes the current bike. That is why the panel shows its name and the detail
        // intent carries bike_id 2.
        prefs().setDeviceId(2);
        HomeActivity home = start(HomeActivity.class);
        ((ViewPager) home.findViewById(R.id.main_mypager)).setCurrentItem(1);
        // The bike and profile arrive from the server asynchronously, so the test waits before
        // reading the remaining fields.
        waitFor(() -> "通勤车".equals(text(home, R.id.device_name_tv)));
        assertEquals("剩余保护时间：41天", text(home, R.id.device_time_tv));
        assertEquals("骑手小周", text(home, R.id.tv_name));
        assertEquals(PHONE, text(home, R.id.tv_phone));
        // roundPicture returns non-null only after Glide has placed a circle-cropped bitmap in the
        // view.
        waitFor(() -> roundPicture(home.findViewById(R.id.head_img)) != null);

        while (takeStarted() != null) ;
        home.findViewById(R.id.layout_current_bike).performClick();
        Intent detail = nextStarted();
        assertEquals(BikeDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("bike_id", 0));
        home.findViewById(R.id.user_layout).performClick();
        Intent user = nextStarted();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        // The user screen receives the whole profile as a JSON string in the "json" extra.
        assertEquals(PHONE, JSON.parseObject(user.getStringExtra("json")).getString("phone"));
        assertOpens(home, R.id.all_tv, BikesActivity.class);
        assertOpens(home, R.id.layout_feedback, FeedbackActivity.class);
        assertOpens(home, R.id.layout_about, AboutActivity.class);
    }

    @Test
    public void userTabWithoutBikesShowsNoBikePanel() throws Exception {
        String token = signIn();
        // Deleting both of the user's bikes on the server leaves the bike list empty.
        call("DELETE", "v1/bike", "{\"bike_id\":1}", token);
        call("DELETE", "v1/bike", "{\"bike_id\":2}", token);
        // A bike cached locally through LitePal checks that an empty server list also clears the
        // local cache (asserted at the end).
        Bike cached = new Bike();
        cached.setBike_id(1);
        cached.setName("小绿");
        cached.save();
        HomeActivity home = start(HomeActivity.class);
        ((ViewPager) home.findViewById(R.id.main_mypager)).setCurrentItem(1);
        waitFor(() -> home.findViewById(R.id.layout_no).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.layout_bikes).getVisibility());
        assertTrue(LitePal.findAll(Bike.class).isEmpty());
    }

    /** A profile load that fails after the user has left home is shown as a failure, without a crash. */
    @Test
    public void loadFailingAfterLeavingHomeIsShown() throws Exception {
        signIn();
        // Port 0 picks a free port on the loopback address. The socket accepts connections but
        // never replies, so the profile request stays pending.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Points the app's requests at the silent socket.
            System.setProperty("woqu.api", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            // The whole lifecycle up to destroy runs inside the try. The request is therefore
            // still pending after the activity is gone, and closing the socket at the end of the
            // block makes it fail then.
            Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();
        }
        // The failure must still show the error toast even though home has been destroyed.
        waitFor(() -> app.getString(R.string.error_msg).equals(toast()));
        // The sleep and idle give any late callbacks time to run, so a crash from touching the
        // destroyed screen would surface inside this test.
        Thread.sleep(500);
        idle(100);
    }

    @Test
    public void changePhoneWithSmsCodeShowsNewPhone() throws Exception {
        UserActivity user = openUser();
        user.findViewById(R.id.user_change_phone).performClick();
        ShadowActivity.IntentForResult request = shadowOf(user).getNextStartedActivityForResult();
        // The change-phone screen is opened for a result with request code 9.
        assertEquals(9, request.requestCode);
        // Requests made from here on are collected and checked by assertAllHttps at the end.
        List<HttpUrl> named = recordNamedUrls();
        // The screen is started with the exact intent the user screen sent, so it gets the same
        // extras.
        ChangePhoneActivity change = start(ChangePhoneActivity.class, request.intent);
        type(change, R.id.pwd_et, PASSWORD);
        type(change, R.id.phone_et, NEW_PHONE);
        // The confirm button is already enabled once the password and phone are typed, before any
        // code exists.
        assertTrue(change.findViewById(R.id.yes_btn).isEnabled());
        change.findViewById(R.id.code_btn).performClick();
        // The code button turns disabled once the server has accepted the code request.
        waitFor(() -> !change.findViewById(R.id.code_btn).isEnabled());
        // The code the test server issued for that number is typed back in.
        type(change, R.id.code_et, StubApiServer.lastCode(NEW_PHONE));
        change.findViewById(R.id.yes_btn).performClick();
        waitFor(change::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        // The result is handed back by hand, because the two screens were started separately and
        // Robolectric does not pass it on.
        shadowOf(user).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(change).getResultIntent());
        assertEquals(NEW_PHONE, text(user, R.id.user_phone));
        // The server's record must change too, not just the screen.
        assertEquals(NEW_PHONE, user(prefs().getToken()).getString("phone"));
        assertAllHttps(named);
    }

    @Test
    public void changePhoneRefusesMissingFieldsAndWrongCode() throws Exception {
        signIn();
        ChangePhoneActivity change = start(ChangePhoneActivity.class);
        change.findViewById(R.id.yes_btn).performClick();
        // This toast is checked without waiting, so the empty-field checks run before any request
        // is sent.
        assertEquals("请输入手机号", toast());
        type(change, R.id.phone_et, NEW_PHONE);
        type(change, R.id.code_et, "123456");
        change.findViewById(R.id.yes_btn).performClick();
        assertEquals("请输入密码", toast());
        type(change, R.id.pwd_et, PASSWORD);
        change.findViewById(R.id.yes_btn).performClick();
        assertEquals("mNoncestr:", toast());

        // PHONE is already registered, so the code request is refused and the button stays
        // enabled.
        type(change, R.id.phone_et, PHONE);
        change.findViewById(R.id.code_btn).performClick();
        waitFor(() -> "该手机号已注册".equals(toast()));
        assertTrue(change.findViewById(R.id.code_btn).isEnabled());

        type(change, R.id.phone_et, NEW_PHONE);
        change.findViewById(R.id.code_btn).performClick();
        waitFor(() -> !change.findViewById(R.id.code_btn).isEnabled());
        String code = StubApiServer.lastCode(NEW_PHONE);
        // Picks a code that is sure to differ from the one issued.
        type(change, R.id.code_et, code.equals("000000") ? "111111" : "000000");
        change.findViewById(R.id.yes_btn).performClick();
        waitFor(() -> "验证码错误".equals(toast()));

        // The right code with a wrong login password.
        type(change, R.id.code_et, code);
        type(change, R.id.pwd_et, "654321");
        change.findViewById(R.id.yes_btn).performClick();
        waitFor(() -> "密码错误".equals(toast()));
        // A wrong password keeps the screen open and leaves the server's phone unchanged.
        assertFalse(change.isFinishing());
        assertEquals(PHONE, user(prefs().getToken()).getString("phone"));
    }

    @Test
    public void logoutClearsTokenAndOpensLogin() throws Exception {
        UserActivity user = openUser();
        user.findViewById(R.id.exit_tv).performClick();
        // The first tap only opens a confirmation dialog. Cancelling closes it and keeps the
        // token.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        String token = prefs().getToken();
        assertFalse(token.isEmpty());

        user.findViewById(R.id.exit_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.comfirm).performClick();
        // Confirming clears the saved token straight away, before any server reply.
        assertEquals("", prefs().getToken());
        assertOpened(LoginActivity.class);
        // The logout request carries the token saved when 退出 was tapped, so the server ends that session.
        waitFor(() -> user(token) == null);

        // With no token saved, the launch screen goes to login. idle(1100) advances time enough
        // for it to move on.
        start(LaunchActivity.class);
        idle(1100);
        assertOpened(LoginActivity.class);
    }

    @Test
    public void changeNameIsStoredAndShown() throws Exception {
        UserActivity user = openUser();
        List<HttpUrl> named = recordNamedUrls();
        user.findViewById(R.id.user_edit_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.device_name_et)).setText("  新名字 ");
        dialog.findViewById(R.id.yes_btn).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> "新名字".equals(text(user, R.id.user_name)));
        assertEquals("新名字", user(prefs().getToken()).getString("name"));
        assertAllHttps(named);
    }

    @Test
    public void emptyNameAndEmptyFeedbackAreRefused() throws Exception {
        UserActivity user = openUser();
        user.findViewById(R.id.user_edit_name).performClick();
        // An empty name is refused, and both the screen and the server keep the old name.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        waitFor(() -> "用户名不能为空".equals(toast()));
        assertEquals("骑手小周", text(user, R.id.user_name));
        assertEquals("骑手小周", user(prefs().getToken()).getString("name"));

        FeedbackActivity feedback = start(FeedbackActivity.class);
        feedback.findViewById(R.id.feedback_btn).performClick();
        waitFor(() -> "请填写反馈内容".equals(toast()));
        // The empty feedback never reached the server.
        assertTrue(server.feedbacks().isEmpty());
    }

    @Test
    public void portraitFromAlbumIsUploadedAndShownRound() throws Exception {
        UserActivity user = openUser();
        String token = prefs().getToken();
        // The old portrait URL, which assertUploadedAndShown waits to see replaced.
        String before = user(token).getString("portrait");
        user.findViewById(R.id.change_head_tv).performClick();
        assertEquals(View.VISIBLE, user.findViewById(R.id.edit_head_layout).getVisibility());
        // Choosing the album hides the chooser panel and asks for content through
        // ACTION_GET_CONTENT.
        user.findViewById(R.id.tv_photoalbum).performClick();
        assertEquals(View.GONE, user.findViewById(R.id.edit_head_layout).getVisibility());

        ShadowActivity.IntentForResult pick = shadowOf(user).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A file Uri to a red PNG is returned as the picked image.
        shadowOf(user).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(redPng())));
        assertUploadedAndShown(user, token, before);
    }

    @Test
    public void cameraAsksForPermissionThenUploads() throws Exception {
        UserActivity user = openUser();
        String token = prefs().getToken();
        String before = user(token).getString("portrait");
        user.findViewById(R.id.change_head_tv).performClick();
        user.findViewById(R.id.tv_photograph).performClick();
        // No capture screen is started until the camera permission is granted.
        assertNull(takeStarted());
        ShadowActivity.PermissionsRequest asked = shadowOf(user).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant result 0 is PERMISSION_GRANTED. The callback is called by hand so the screen
        // resumes as it would after a real grant.
        user.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        Intent capture = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // The photo comes back as a bitmap in the "data" extra, as a camera intent without an
        // output file returns it.
        shadowOf(user).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertUploadedAndShown(user, token, before);
    }

    @Test
    public void feedbackReachesServer() throws Exception {
        signIn();
        FeedbackActivity feedback = start(FeedbackActivity.class);
        type(feedback, R.id.content_tv, "刹车有异响");
        feedback.findViewById(R.id.feedback_btn).performClick();
        waitFor(() -> "提交成功".equals(toast()));
        // The first stored feedback must be the exact text typed.
        assertEquals("刹车有异响", server.feedbacks().get(0));
    }

    @Test
    public void aboutShowsVersionChecksUpgradeDialsAndOpensAgreements() throws Exception {
        AboutActivity about = start(AboutActivity.class);
        assertEquals("1.0.0", text(about, R.id.version_tv));
        about.findViewById(R.id.layout_version).performClick();
        // The version check answers with a toast without waiting, so it needs no request here.
        assertEquals("当前已是最新版本", toast());

        // Without the call permission the dialer opens all the same (it needs none); the permission is asked for.
        about.findViewById(R.id.layout_call).performClick();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(about).getLastRequestedPermission().requestedPermissions);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4000000000", dial.getDataString());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        about.findViewById(R.id.layout_call).performClick();
        // After the grant, a second tap dials the same number.
        assertEquals("tel:4000000000", nextStarted().getDataString());

        about.findViewById(R.id.register_agreement).performClick();
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Both agreements open as web pages through ACTION_VIEW.
        assertEquals("http://app.example/register_agreement.html", page.getDataString());
        about.findViewById(R.id.private_protocol).performClick();
        assertEquals("http://app.example/private_protcol.html", nextStarted().getDataString());
    }

    /** The user centre as the user tab opens it: with the user's JSON from the server. */
    private UserActivity openUser() throws Exception {
        // Signs in, fetches the user JSON from the server and passes it as the "json" extra, just
        // as the user tab does.
        String json = user(signIn()).toJSONString();
        return start(UserActivity.class, new Intent(app, UserActivity.class).putExtra("json", json));
    }

    private JSONObject user(String token) {
        try {
            // Checked exceptions are wrapped so that this can be called inside waitFor lambdas.
            return JSON.parseObject(call("GET", "v1/user", null, token)).getJSONObject("user");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The server holds the new portrait (the compressed JPEG) and the screen shows it round. */
    private void assertUploadedAndShown(UserActivity user, String token, String before) throws Exception {
        // The portrait URL must change first, proving that a new upload was stored.
        waitFor(() -> !before.equals(user(token).getString("portrait")));
        try (InputStream in = new URL(user(token).getString("portrait")).openStream()) {
            // A JPEG file starts with the byte 0xFF, so the red PNG or camera bitmap was
            // re-encoded as JPEG before upload.
            assertEquals(0xFF, in.read());
        }
        waitFor(() -> {
            Bitmap shown = roundPicture(user.findViewById(R.id.user_head_img));
            if (shown == null) {
                return false;
            }
            // A red centre shows the uploaded picture itself is displayed, not a placeholder.
            int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
            return Color.red(centre) > 200 && Color.green(centre) < 80;
        });
    }

    private File redPng() throws Exception {
        // A 60 by 40 solid red bitmap, saved as PNG in the cache directory for the album pick.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The picture Glide put in the view when it has been cut round (corner clear), else null. */
    private static Bitmap roundPicture(ImageView view) {
        Drawable d = view.getDrawable();
        // Glide's cross-fade wraps the image in a TransitionDrawable, and layer 1 holds the new
        // image.
        if (d instanceof TransitionDrawable) {
            d = ((TransitionDrawable) d).getDrawable(1);
        }
        // getCurrent unwraps a drawable that shows one of several states.
        d = d.getCurrent();
        if (!(d instanceof GlideBitmapDrawable)) {
            return null;
        }
        Bitmap b = ((GlideBitmapDrawable) d).getBitmap();
        // A transparent top-left pixel shows the circle crop was applied. An uncropped red source
        // would be opaque in that corner.
        return Color.alpha(b.getPixel(0, 0)) == 0 ? b : null;
    }

    /** The next started screen, passing over Robolectric's permission dialogs, or null. */
    @Override
    protected Intent takeStarted() {
        Intent next;
        // Robolectric records each permission request as a started screen with that action. The
        // loop skips those and returns null once none are left.
        do {
            next = super.takeStarted();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    /**
     * Clicks the row and asserts that the given screen was the one started.
     */
    private void assertOpens(Activity from, int row, Class<?> screen) throws Exception {
        from.findViewById(row).performClick();
        assertOpened(screen);
    }
}
