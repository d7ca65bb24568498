/*
 * Exercises the home screen's device tab with no Bluetooth link. Each action is a click, and its
 * effect is read back both from the views and from the bike record that bike() fetches. openHome
 * signs in, picks the bike in the prefs and builds the activity through a controller kept in a
 * field, so tests can pause and resume it. It then waits for the title. The poll test swaps the
 * fragment's Timer for LooperTimer, so Robolectric's idle time, not wall time, drives the
 * 30-second refresh.
 */
package com.pelletia.woqu.home;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.inuker.bluetooth.library.d.h;
import com.pelletia.woqu.AppTestBase;
import com.pelletia.woqu.R;
import com.pelletia.woqu.activity.HomeActivity;
import com.pelletia.woqu.device.DeviceFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device tab controls with no BLE link: lock, unlock, ring, key mode, rides, data panel, binding, poll. */
public class DeviceControlTest extends AppTestBase {
    private String token;
    /**
     * Kept so the poll test can pause and resume the activity.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    /** Signs in, opens home on the given bike and waits until the tab shows it. */
    private HomeActivity openHome(int bikeId) throws Exception {
        token = signIn();
        prefs().setDeviceId(bikeId);
        controller = open(Robolectric.buildActivity(HomeActivity.class));
        home = controller.get();
        TextView title = home.findViewById(R.id.tv_title);
        waitFor(() -> title.getText().length() > 0);
        return home;
    }

    private JSONObject bike(int id) throws Exception {
        // The bike id alone is the request path; the reply's "bike" object carries is_lock,
        // control_mode and ride_id.
        return JSON.parseObject(call("GET", String.valueOf(id), null, token)).getJSONObject("bike");
    }

    private void tap(int id) {
        home.findViewById(id).performClick();
    }

    private boolean shown(int id) {
        return home.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int image(int id) {
        // The resource id the ImageView's drawable was created from, as Robolectric's shadow
        // records it.
        return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void lockUnlockRingAndKeyModeGoThroughServer() throws Exception {
        openHome(1);
        assertTrue(shown(R.id.layout_main));

        tap(R.id.go_img);
        waitFor(() -> shown(R.id.layout_go));
        // After go, the server must record the bike as unlocked.
        assertEquals(false, bike(1).getBoolean("is_lock"));

        tap(R.id.lock_img);
        waitFor(() -> shown(R.id.layout_main));
        assertEquals(true, bike(1).getBoolean("is_lock"));

        // The ring request is seen only on standard output, so output is captured into a buffer
        // until the expected line shows up.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            tap(R.id.ring_btn);
            waitFor(() -> log.toString().contains("bike 1 beeps"));
        } finally {
            // Restored in finally, so a timed-out wait doesn't leave later output captured.
            System.setOut(out);
        }

        tap(R.id.key_img);
        // Key mode is stored as control_mode 1, and the go and lock buttons switch to their key
        // images.
        waitFor(() -> image(R.id.key_img) == R.drawable.ic_ble_key);
        assertEquals(1, bike(1).getIntValue("control_mode"));
        assertEquals(R.drawable.ic_go_key, image(R.id.go_img));
        assertEquals(R.drawable.ic_lock_key, image(R.id.lock_img));
    }

    @Test
    public void keyModeRules() throws Exception {
        // Key mode can't be switched while the bike is unlocked: nothing is sent.
        openHome(1);
        tap(R.id.go_img);
        waitFor(() -> shown(R.id.layout_go));
        tap(R.id.key_img);
        // While the bike is unlocked, the key tap sends nothing: a second later there is no toast
        // and control_mode is still 0.
        idle(1000);
        assertEquals("", toast());
        assertEquals(0, bike(1).getIntValue("control_mode"));

        // Switched to key mode elsewhere: the server refuses a lock, the tab shows key mode and the message.
        call("PUT", "", "{\"bike_id\":1,\"control_mode\":1}", token);
        tap(R.id.lock_img);
        waitFor(() -> image(R.id.key_img) == R.drawable.ic_ble_key);
        // The refused lock must bring the tab into key mode and show the server's message.
        waitFor(() -> "车辆处于钥匙模式，请使用钥匙操作".equals(toast()));
        assertEquals(false, bike(1).getBoolean("is_lock"));
    }

    @Test
    public void rideStartsAndEndsOnServer() throws Exception {
        openHome(1);
        // selector_proceed is the idle image; a started ride switches both stop buttons to
        // selector_pause.
        assertEquals(R.drawable.selector_proceed, image(R.id.main_stop_img));

        tap(R.id.main_stop_img);
        waitFor(() -> image(R.id.main_stop_img) == R.drawable.selector_pause);
        // A running ride has a non-zero ride_id on the server, and ending it resets the id to 0.
        int rideId = bike(1).getIntValue("ride_id");
        assertTrue(rideId != 0);
        assertEquals(R.drawable.selector_pause, image(R.id.go_stop_img));

        tap(R.id.main_stop_img);
        waitFor(() -> image(R.id.main_stop_img) == R.drawable.selector_proceed);
        assertEquals(0, bike(1).getIntValue("ride_id"));
    }

    @Test
    public void dataPanelShowsBikeValuesAndClock() throws Exception {
        openHome(1);
        // Values as the code formats them (its non-zero formats are blank).
        assertEquals("", text(R.id.main_voltage_tv));
        assertEquals("", text(R.id.main_total_tv));
        assertEquals("0", text(R.id.speed_tv));
        assertEquals("0", text(R.id.distance_tv));

        // data_tv toggles the two info panels and the location layout in opposite directions.
        tap(R.id.data_tv);
        assertTrue(shown(R.id.layout_bike_info_main) && shown(R.id.layout_bike_info_go));
        assertTrue(!shown(R.id.layout_location));
        tap(R.id.data_tv);
        assertTrue(!shown(R.id.layout_bike_info_main) && !shown(R.id.layout_bike_info_go));
        assertTrue(shown(R.id.layout_location));

        // Unlocking starts the ride clock, which rewrites the time each second.
        tap(R.id.go_img);
        waitFor(() -> shown(R.id.layout_go) && shown(R.id.layout_bike_info_go));
        // The clock starts at 00:00:00; the next tick rewrites it, and the wait expects a blank
        // value then.
        assertEquals("00:00:00", text(R.id.time_tv));
        waitFor(() -> text(R.id.time_tv).isEmpty());
    }

    @Test
    public void bindsBikeByBleAddressAndSearches() throws Exception {
        openHome(1);
        // Sign-in and opening bike 1 must have saved its BLE token, secret and id.
        assertEquals("C4F3120A7B91", prefs().getBleToken());
        assertEquals("3AA5AAC986CDDB77EB77836A1ED7EB84", prefs().getSecret());
        assertEquals(1, prefs().getDeviceId());
        // The MAC is the BLE token split into colon-separated pairs.
        assertEquals("C4:F3:12:0A:7B:91", home.getMacAddress());
        waitFor(() -> logged("onSearchStarted"));
        // Six seconds of looper time let the Bluetooth search run its course and stop.
        idle(6000);
        assertTrue(logged("onSearchStopped"));

        // A search result with the bike's address connects; the stand-in's connect fails: shown unlinked.
        ((com.inuker.bluetooth.library.d.c.b) field(home, "searchListener")).a(new h("c4:f3:12:0a:7b:91"));
        assertEquals(home.getString(R.string.ble_status_linking), text(R.id.ble_status_tv));
        idle(100);
        assertEquals(home.getString(R.string.ble_status_unlink), text(R.id.ble_status_tv));
        assertTrue(shown(R.id.ble_status_tv));
    }

    private boolean logged(String msg) {
        // Only BluetoothKit-tagged messages count, and they must match exactly.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BluetoothKit")) {
            if (item.msg.equals(msg)) return true;
        }
        return false;
    }

    @Test
    public void statusPollRereadsBikeEvery30sUntilPaused() throws Exception {
        token = signIn();
        prefs().setDeviceId(1);
        controller = open(Robolectric.buildActivity(HomeActivity.class));
        home = controller.get();
        waitFor(() -> text(R.id.tv_title).length() > 0);
        // The poll's Timer runs on the wall clock; give it one that runs on the looper's clock.
        controller.pause();
        Field timer = DeviceFragment.class.getDeclaredField("queryTimer");
        timer.setAccessible(true);
        timer.set(deviceFragment(), new LooperTimer());
        controller.resume();
        // Network answers arrive off the main thread and need wall time, so each looper advance is
        // followed by a sleep and a short idle to handle the results.
        idle(1000);
        Thread.sleep(500);
        idle(100);
        assertTrue(shown(R.id.layout_main));

        call("POST", "", "{\"bike_id\":1,\"action\":\"unlock\"}", token);
        // About 29 s have passed since resume, which is short of the next 30 s poll, so the tab
        // still shows the locked panel.
        idle(28000);
        Thread.sleep(500);
        idle(100);
        assertTrue(shown(R.id.layout_main));
        // Two more seconds pass 30 s; the poll rereads the bike and the go panel appears.
        idle(2000);
        waitFor(() -> shown(R.id.layout_go));

        // Paused, the poll is cancelled, so the server-side lock goes unseen for a full period.
        controller.pause();
        call("POST", "", "{\"bike_id\":1,\"action\":\"lock\"}", token);
        idle(30000);
        Thread.sleep(500);
        idle(100);
        assertTrue(shown(R.id.layout_go));
    }

    private DeviceFragment deviceFragment() {
        // Throws rather than returning null, so a missing tab fails at once.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof DeviceFragment) return (DeviceFragment) f;
        }
        throw new AssertionError("no device tab");
    }

    /** A Timer whose tasks run on the main looper, so idle(ms) drives them. */
    private static class LooperTimer extends Timer {
        /**
         * Bound to the main looper, so Robolectric's idle runs every posted task.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void schedule(TimerTask task, long delay, long period) {
            // The first run comes after delay, and each run then reposts itself period later.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    task.run();
                    handler.postDelayed(this, period);
                }
            }, delay);
        }

        @Override
        public void cancel() {
            // Drops every pending run before the Timer's own cancel.
            handler.removeCallbacksAndMessages(null);
            super.cancel();
        }
    }
}
