/*
 * Runs the bike screens of a signed-in user against the stub server and the local LitePal store:
 * the list of bikes, a bike's detail with its links, the device detail with renaming, and
 * unbinding. Where it matters, a test compares the screen, the server's v1/bike reply and the
 * locally stored Bike rows after the app has synced them. Touches are built as real MotionEvent
 * sequences through tap, swipe and touch, so the list and refresh layout handle them as a finger
 * would. The rename and unbind tests first call storeBikes, which fills the local table by opening
 * the bikes screen.
 */
package com.pelletia.woqu.bike;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelletia.woqu.AppTestBase;
import com.pelletia.woqu.R;
import com.pelletia.woqu.activity.AlarmRecordActivity;
import com.pelletia.woqu.activity.AlarmSetActivity;
import com.pelletia.woqu.activity.BikeDetailActivity;
import com.pelletia.woqu.activity.BikesActivity;
import com.pelletia.woqu.activity.DeviceDetailActivity;
import com.pelletia.woqu.activity.DeviceUnbindActivity;
import com.pelletia.woqu.activity.FenceListActivity;
import com.pelletia.woqu.activity.HistoryActivity;
import com.pelletia.woqu.activity.HomeActivity;
import com.pelletia.woqu.activity.InsuranceActivity;
import com.pelletia.woqu.model.Bike;
import com.pelletia.woqu.util.PasswordEncoder;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 22-25: all bikes, bike detail, device detail (rename), unbind. */
public class BikesTest extends AppTestBase {

    @Test
    public void bikesListRefreshesAndTapOpensDetail() throws Exception {
        String token = signIn();
        BikesActivity activity = start(BikesActivity.class);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.bikes_rv);
        // rowText gives "" until a row is laid out, so the wait polls until both names show.
        // Loading the list also writes two Bike rows locally.
        waitFor(() -> rowText(list, 0).equals("小绿") && rowText(list, 1).equals("通勤车"));
        assertEquals(2, LitePal.findAll(Bike.class).size());

        // Renamed elsewhere; a pull down shows the server's list, stored in place of the old rows.
        call("PUT", "v1/bike", "{\"bike_id\":2,\"name\":\"新车\"}", token);
        swipe(activity.findViewById(R.id.swipeLayout), 400);
        waitFor(() -> rowText(list, 1).equals("新车"));
        // Still two rows after the refresh, so the stored rows are replaced in place rather than
        // appended.
        assertEquals(2, LitePal.findAll(Bike.class).size());
        assertEquals("新车", LitePal.where("bike_id = ?", "2").find(Bike.class).get(0).getName());

        tap(list, 1);
        Intent next = nextStarted();
        assertEquals(BikeDetailActivity.class.getName(), next.getComponent().getClassName());
        // The tapped row passes its own id and its current name, the refreshed one.
        assertEquals(2, next.getIntExtra("bike_id", -1));
        assertEquals("新车", next.getStringExtra("bike_name"));
    }

    @Test
    public void bikeDetailShowsCountsAndOpensEachScreenForTheBike() throws Exception {
        String token = signIn();
        JSONObject bike = JSON.parseObject(call("GET", "v1/bike?bike_id=1", null, token)).getJSONObject("bike");
        Intent intent = new Intent(app, BikeDetailActivity.class).putExtra("bike_id", 1).putExtra("bike_name", "小绿");
        BikeDetailActivity activity = start(BikeDetailActivity.class, intent);
        TextView count = (TextView) activity.findViewById(R.id.device_count_tv);
        // The expected alarm count is read from the server instead of written as a literal.
        waitFor(() -> count.getText().toString().equals(bike.getString("alarm_count")));
        assertEquals("365", text(activity, R.id.device_safety_time_tv));
        assertEquals("213", text(activity, R.id.device_remain_time_tv));
        assertEquals("小绿", text(activity, R.id.tv_title_dd));

        int[] rows = {R.id.layout_history, R.id.layout_alarm, R.id.layout_fence, R.id.layout_alarm_settting, R.id.tv_menu};
        Class<?>[] screens = {HistoryActivity.class, AlarmRecordActivity.class, FenceListActivity.class,
                AlarmSetActivity.class, DeviceDetailActivity.class};
        // rows and screens are parallel arrays. Each click must open the matching screen and pass
        // on bike_id 1 from the detail's extras.
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            Intent next = nextStarted();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(1, next.getIntExtra("bike_id", -1));
        }
        // The insurance screen is only checked as opened; no bike_id is asserted for it.
        activity.findViewById(R.id.buy_btn).performClick();
        assertOpened(InsuranceActivity.class);
    }

    @Test
    public void deviceDetailShowsBikeAndRenamesIt() throws Exception {
        String token = signIn();
        storeBikes();
        DeviceDetailActivity activity = start(DeviceDetailActivity.class,
                new Intent(app, DeviceDetailActivity.class).putExtra("bike_id", 1));
        waitFor(() -> text(activity, R.id.device_name).equals("小绿"));
        // device_no shows two identifiers, the second in full-width parentheses.
        assertEquals("DEV_C4F3120A7B91（WQ8A2F5C01）", text(activity, R.id.device_no));
        assertEquals("2024-03-18 09:30:12", text(activity, R.id.device_bind_time));
        assertEquals("365", text(activity, R.id.device_safety_time_tv));

        activity.findViewById(R.id.change_devide_name).performClick();
        // Tapping change_devide_name reveals layout_edit, which holds the name field and yes_btn.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_edit).getVisibility());
        ((EditText) activity.findViewById(R.id.device_name_et)).setText("我的车");
        activity.findViewById(R.id.yes_btn).performClick();
        waitFor(() -> text(activity, R.id.device_name).equals("我的车"));
        // The new name must reach the screen, the server and the local Bike row alike.
        assertEquals("我的车", serverBike(token, 1).getString("name"));
        assertEquals("我的车", LitePal.where("bike_id = ?", "1").find(Bike.class).get(0).getName());

        // A name confirmed before the bike has loaded (the server answers nothing while its lock is
        // held) goes to the bike the screen was opened for.
        synchronized (server) {
            // The start, the typed name and the click all happen inside the lock, before any reply
            // can arrive, so the rename must rely on the bike_id extra, 2.
            DeviceDetailActivity early = start(DeviceDetailActivity.class,
                    new Intent(app, DeviceDetailActivity.class).putExtra("bike_id", 2));
            ((EditText) early.findViewById(R.id.device_name_et)).setText("早改名");
            early.findViewById(R.id.yes_btn).performClick();
        }
        // The local row is polled because both the load and the rename can only be answered after
        // the lock is released.
        waitFor(() -> "早改名".equals(LitePal.where("bike_id = ?", "2").find(Bike.class).get(0).getName()));
        assertEquals("早改名", serverBike(token, 2).getString("name"));
    }

    @Test
    public void unbindWithLoginPasswordRemovesBikeAndOpensHome() throws Exception {
        String token = signIn();
        // The unbind check compares the typed password with this stored digest, so it is set as a
        // login would leave it.
        prefs().setUserPwd(PasswordEncoder.encode(PASSWORD));
        // Bike 1 is marked as the current device so that its reset to -1 after unbinding can be
        // seen.
        prefs().setDeviceId(1);
        storeBikes();
        List<HttpUrl> named = recordNamedUrls();
        DeviceUnbindActivity activity = start(DeviceUnbindActivity.class,
                new Intent(app, DeviceUnbindActivity.class).putExtra("bike_id", 1));
        ((EditText) activity.findViewById(R.id.pwd_et)).setText(PASSWORD);
        activity.findViewById(R.id.yes_btn).performClick();

        assertOpened(HomeActivity.class);
        // After unbinding, the server answers v1/bike for bike 1 with status 400004.
        assertEquals(400004, serverStatus(token, 1));
        assertTrue(LitePal.where("bike_id = ?", "1").find(Bike.class).isEmpty());
        // Only bike 1's local row is removed; bike 2's row stays.
        assertEquals(1, LitePal.findAll(Bike.class).size());
        assertEquals(-1, prefs().getDeviceId());
        assertAllHttps(named);
    }

    /** The checks made before anything is sent: an empty name, a wrong or empty password. */
    @Test
    public void emptyNameAndWrongPasswordToastAndSendNothing() throws Exception {
        String token = signIn();
        prefs().setUserPwd(PasswordEncoder.encode(PASSWORD));
        DeviceDetailActivity detail = start(DeviceDetailActivity.class,
                new Intent(app, DeviceDetailActivity.class).putExtra("bike_id", 1));
        waitFor(() -> text(detail, R.id.device_name).equals("小绿"));
        detail.findViewById(R.id.change_devide_name).performClick();
        ((EditText) detail.findViewById(R.id.device_name_et)).setText("  ");
        detail.findViewById(R.id.yes_btn).performClick();
        assertEquals("名称不能为空", toast());
        idle(500);
        // Idling, a real 300 ms sleep, then idling again gives any later toast time to appear,
        // whether it is posted to the looper or from another thread. A count of one means no reply
        // toast followed.
        Thread.sleep(300);
        idle(500);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("小绿", text(detail, R.id.device_name));

        DeviceUnbindActivity unbind = start(DeviceUnbindActivity.class,
                new Intent(app, DeviceUnbindActivity.class).putExtra("bike_id", 1));
        EditText pwd = (EditText) unbind.findViewById(R.id.pwd_et);
        // An empty password gets one toast and a wrong one another. "654321" differs from
        // PASSWORD, since AccountTest sets it as a new password that replaces PASSWORD.
        pwd.setText("");
        unbind.findViewById(R.id.yes_btn).performClick();
        assertEquals("请输入登录密码", toast());
        pwd.setText("654321");
        unbind.findViewById(R.id.yes_btn).performClick();
        assertEquals("密码输入错误", toast());
        idle(500);
        Thread.sleep(300);
        idle(500);
        assertNull(takeStarted());
        // No screen was started and bike 1 still answers 200, so neither refused attempt sent an
        // unbind.
        assertEquals(200, serverStatus(token, 1));
    }

    /** Lets the app store the user's bikes locally, as the bikes screen does. */
    private void storeBikes() throws InterruptedException {
        // Opening the bikes screen makes it fetch and save both bikes; the activity itself is not
        // used further.
        start(BikesActivity.class);
        waitFor(() -> LitePal.findAll(Bike.class).size() == 2);
    }

    private JSONObject serverBike(String token, int id) throws Exception {
        return JSON.parseObject(call("GET", "v1/bike?bike_id=" + id, null, token)).getJSONObject("bike");
    }

    private int serverStatus(String token, int id) throws Exception {
        return JSON.parseObject(call("GET", "v1/bike?bike_id=" + id, null, token)).getIntValue("status");
    }

    private static String rowText(RecyclerView list, int position) {
        // findViewByPosition is null for a row that is not laid out. Returning "" lets waitFor
        // predicates compare strings without null checks.
        View row = list.getLayoutManager().findViewByPosition(position);
        return row == null ? "" : text(row, R.id.device_name_tv);
    }

    /** A finger tap on a row of the list. */
    private void tap(RecyclerView list, int position) {
        // The row must already be laid out, because a null row here throws.
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, down, x, y);
        // DOWN and UP share one downTime and are dispatched back to back, so the list sees a tap,
        // not a long press.
        touch(list, MotionEvent.ACTION_UP, down, x, y);
    }

    /** A finger pull down by dy pixels from near the top of the view. */
    private void swipe(View view, float dy) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, 100, 50);
        // With dy 400, the DOWN is at y 50, then there are 14 MOVEs every 30 px from 60 through
        // 450, then the UP at 450. The small steps let the refresh layout see a drag growing past
        // its touch slop.
        for (float y = 60; y <= 50 + dy; y += 30) {
            touch(view, MotionEvent.ACTION_MOVE, down, 100, y);
        }
        touch(view, MotionEvent.ACTION_UP, down, 100, 50 + dy);
    }

    private static void touch(View view, int action, long down, float x, float y) {
        // downTime is shared across the gesture, while each event time is read at dispatch, as for
        // a real finger.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        // Recycled once dispatched, so each touch needs a new obtain.
        e.recycle();
    }
}
