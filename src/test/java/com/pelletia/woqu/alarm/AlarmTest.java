/*
 * Exercises the alarm screens for bike 1 of a signed-in user against the stub server: the record
 * list with its map, the per-type notification settings edited through a dialog, and the dialog
 * opened by a pushed alarm. Rows come from scrollToRow, and map state is read by reflection on
 * private fields of the AMap and its marker. Saved settings are checked by asking the server
 * directly with the session token. The tests rely on the server's seeded data for bike 1: three
 * alarm records and four alarm types, whose rows are indexed 0 to 3.
 */
package com.pelletia.woqu.alarm;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.pelletia.woqu.AppTestBase;
import com.pelletia.woqu.R;
import com.pelletia.woqu.activity.AlarmDialogActivity;
import com.pelletia.woqu.activity.AlarmRecordActivity;
import com.pelletia.woqu.activity.AlarmSetActivity;
import com.pelletia.woqu.util.CoordTransform;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AlarmTest extends AppTestBase {

    /** Job 32: the bike's alarms listed, the first and then a tapped one marked on the map; the menu opens the settings. */
    @Test
    public void alarmRecordsListAndMoveTheMap() throws Exception {
        signIn();
        AlarmRecordActivity records = start(AlarmRecordActivity.class, new Intent(app, AlarmRecordActivity.class).putExtra("bike_id", 1));
        // layout_alarm turning visible is the sign that the records have loaded.
        waitFor(() -> records.findViewById(R.id.layout_alarm).getVisibility() == View.VISIBLE);
        RecyclerView list = records.findViewById(R.id.alarm_rv);
        assertEquals(3, list.getAdapter().getItemCount());
        View first = scrollToRow(list, 0);
        // Row 0 shows the first record's formatted time, alarm name and address.
        assertEquals("2024-11-06 02:14:08", text(first, R.id.alarm_date));
        assertEquals("震动报警", text(first, R.id.alarm_action));
        assertEquals("浙江省杭州市西湖区北山街84号", text(first, R.id.alarm_address));

        AMap map = ((MapView) records.findViewById(R.id.alarm_map)).getMap();
        // The first record is marked as soon as the list loads; tapping row 2 then moves the
        // single marker and the camera to that record.
        assertMarkedAt(map, 30.2592, 120.1436);
        scrollToRow(list, 2).performClick();
        assertMarkedAt(map, 30.242, 120.156);

        // No second page: the list stays as it is.
        View refresh = records.findViewById(R.id.swipeLayout);
        pull(refresh, refresh.getHeight() - 5, 5);
        // Awaited with waitFor because the empty next page comes back from the server
        // asynchronously.
        waitFor(() -> "没有更多".equals(toast()));
        assertEquals(3, list.getAdapter().getItemCount());

        records.findViewById(R.id.tv_menu).performClick();
        Intent next = nextStarted();
        assertEquals(AlarmSetActivity.class.getName(), next.getComponent().getClassName());
        // The default of -1 makes a missing bike_id extra fail the check.
        assertEquals(1, next.getIntExtra("bike_id", -1));
    }

    /** Job 33: a row's dialog starts from its methods; the changed ticks are saved for that alarm type and listed. */
    @Test
    public void alarmSettingsSaveMethods() throws Exception {
        String token = signIn();
        AlarmSetActivity settings = openSettings();
        RecyclerView list = settings.findViewById(R.id.alarm_rv);
        // The seeded methods are two channels for row 0 and off for row 3; labels are joined with
        // ", ".
        assertEquals("微信, 短信", text(scrollToRow(list, 0), R.id.alarm_methods));
        assertEquals("关闭", text(scrollToRow(list, 3), R.id.alarm_methods));

        // Row 0 starts with wechat and sms ticked. Tapping the sms and phone images toggles sms
        // off and phone on, leaving wechat and phone.
        AlertDialog dialog = tap(list, 0);
        dialog.findViewById(R.id.msg_select_img).performClick();
        dialog.findViewById(R.id.phone_select_img).performClick();
        dialog.findViewById(R.id.yes_btn).performClick();

        waitFor(() -> "微信, 电话".equals(text(scrollToRow(list, 0), R.id.alarm_methods)));
        // The server keeps English method keys in the same order as the labels, so row 0 becomes
        // wechat, call.
        assertEquals("wechat, call", methods(token, 0));
    }

    /** A dialog closed without saving leaves nothing behind: the next row's dialog starts from that row and saves it. */
    @Test
    public void cancelledDialogDoesNotLeakIntoTheNext() throws Exception {
        String token = signIn();
        AlarmSetActivity settings = openSettings();
        RecyclerView list = settings.findViewById(R.id.alarm_rv);
        // Row 0's dialog is opened and cancelled without any change, so nothing from it may carry
        // into row 2's dialog.
        tap(list, 0).cancel();

        AlertDialog dialog = tap(list, 2);
        // Row 2 starts with sms only, so ticking phone yields sms and call. Row 0 stays wechat,
        // sms on the server.
        dialog.findViewById(R.id.phone_select_img).performClick();
        dialog.findViewById(R.id.yes_btn).performClick();

        waitFor(() -> "短信, 电话".equals(text(scrollToRow(list, 2), R.id.alarm_methods)));
        assertEquals("sms, call", methods(token, 2));
        assertEquals("wechat, sms", methods(token, 0));
    }

    /** "Off" and the channels exclude each other: ticking wechat on an off row saves wechat; ticking off saves off. */
    @Test
    public void offAndChannelsExcludeEachOther() throws Exception {
        String token = signIn();
        AlarmSetActivity settings = openSettings();
        RecyclerView list = settings.findViewById(R.id.alarm_rv);
        // Row 3 starts off. Ticking wechat must clear off, so only wechat is saved.
        AlertDialog dialog = tap(list, 3);
        dialog.findViewById(R.id.wechat_select_img).performClick();
        dialog.findViewById(R.id.yes_btn).performClick();
        waitFor(() -> "微信".equals(text(scrollToRow(list, 3), R.id.alarm_methods)));

        dialog = tap(list, 1);
        // Ticking off on row 1 clears whatever channels it had, so the server holds just off.
        dialog.findViewById(R.id.no_select_img).performClick();
        dialog.findViewById(R.id.yes_btn).performClick();
        waitFor(() -> "关闭".equals(text(scrollToRow(list, 1), R.id.alarm_methods)));
        assertEquals("wechat", methods(token, 3));
        assertEquals("off", methods(token, 1));
    }

    /** Job 34: a pushed alarm opens the dialog with bike, alarm, time, place and a marker; check opens the records, ignore closes. */
    @Test
    public void pushedAlarmOpensTheDialog() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The push carries epoch seconds, and the expected time text holds only in GMT+8. The
        // default zone is switched here and restored in finally so later tests see the old zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        try {
            String alarm = "{\"bike_id\":1,\"bike_name\":\"小绿\",\"alarm_name\":\"震动报警\",\"alarm_time\":1730830448,"
                    + "\"alarm_lat\":30.2592,\"alarm_lng\":120.1436,\"bike_address\":\"浙江省杭州市西湖区北山街84号\"}";
            // deliver hands the JSON to the push agent as if it had been pushed. The app must
            // start AlarmDialogActivity with type UMENGALARM and the raw JSON as content.
            PushAgent.getInstance(app).deliver(alarm);
            Intent pushed = nextStarted();
            assertEquals(AlarmDialogActivity.class.getName(), pushed.getComponent().getClassName());
            assertEquals("UMENGALARM", pushed.getStringExtra("type"));
            assertEquals(alarm, pushed.getStringExtra("content"));

            // The dialog is started from the pushed intent itself, so it parses exactly what the
            // push delivered.
            AlarmDialogActivity dialog = start(AlarmDialogActivity.class, pushed);
            idle(100);
            View shown = dialog.getWindow().getDecorView();
            // The bike name and alarm name are joined by four spaces.
            assertEquals("小绿    震动报警", text(shown, R.id.alarm_type_tv));
            assertEquals("2024-11-06 02:14:08", text(shown, R.id.alarm_time_tv));
            assertEquals("浙江省杭州市西湖区北山街84号", text(shown, R.id.alarm_location_tv));
            assertMarkedAt(((MapView) dialog.findViewById(R.id.map)).getMap(), 30.2592, 120.1436);

            // Check opens the records for the pushed bike_id and finishes the dialog.
            dialog.findViewById(R.id.check_btn).performClick();
            Intent next = nextStarted();
            assertEquals(AlarmRecordActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(1, next.getIntExtra("bike_id", -1));
            assertTrue(dialog.isFinishing());

            // A second dialog from the same intent shows that ignore only finishes it and starts
            // nothing to check.
            AlarmDialogActivity ignored = start(AlarmDialogActivity.class, pushed);
            ignored.findViewById(R.id.ignore_btn).performClick();
            assertTrue(ignored.isFinishing());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private AlarmSetActivity openSettings() throws Exception {
        AlarmSetActivity settings = start(AlarmSetActivity.class, new Intent(app, AlarmSetActivity.class).putExtra("bike_id", 1));
        RecyclerView list = settings.findViewById(R.id.alarm_rv);
        // The tests index rows 0 to 3, so the four alarm types must be listed before any row is
        // read.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        return settings;
    }

    /** The methods the server holds for bike 1's alarm type index + 1. */
    private String methods(String token, int index) throws Exception {
        // The index is taken straight from the notifications array, so the server must return the
        // types in the same order as the rows.
        return JSON.parseObject(call("GET", "v1/notify_method?bike_id=1", null, token))
                .getJSONArray("notifications").getJSONObject(index).getString("methods");
    }

    /** A finger tap on a row of the list; answers the dialog it opens. */
    private AlertDialog tap(RecyclerView list, int position) {
        View child = scrollToRow(list, position);
        // Child bounds are in the list's own coordinates, so the row centre can be dispatched to
        // the list directly.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A DOWN/UP pair 50 ms apart goes through the list's touch handling as a tap, which is
        // what opens a row's dialog.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
        // Returns the most recent AlertDialog shown, after idle(100) lets the tap's dialog appear.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertMarkedAt(AMap map, double lat, double lng) throws Exception {
        // The expected point goes through the same convertFromGps as the app, since the map marks
        // the converted point, not the raw one.
        LatLng expected = CoordTransform.convertFromGps(app, new LatLng(lat, lng));
        List<?> markers = field(map, "markers");
        // Exactly one marker must exist, so selecting a record replaces the marker rather than
        // adding another.
        assertEquals(1, markers.size());
        LatLng marker = field(markers.get(0), "position");
        CameraPosition camera = map.getCameraPosition();
        assertEquals(expected.latitude, marker.latitude, 1e-9);
        assertEquals(expected.longitude, marker.longitude, 1e-9);
        assertEquals(expected.latitude, camera.target.latitude, 1e-9);
        assertEquals(expected.longitude, camera.target.longitude, 1e-9);
        // A tolerance of 0 means the zoom must be exactly 17.
        assertEquals(17, camera.zoom, 0);
    }
}
