/*
 * Covers the home screen's pager and tab bar and the device tab: bike marker, picker, guide
 * overlay, locate, route and compass. It also covers the scan-and-bind flow through
 * DeviceBindActivity. Touches are built as MotionEvents at computed coordinates, and map state is
 * read from the AMap object's private lists and the fragment's private fields. next and started
 * take launched screens from Robolectric's queue of started intents, skipping intents for other
 * classes, and scanner results are returned with receiveResult. Server positions are converted
 * with CoordTransform before comparison, while the phone's fix is compared raw.
 */
package com.pelletia.woqu.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.pelletia.woqu.AppTestBase;
import com.pelletia.woqu.R;
import com.pelletia.woqu.activity.DeviceBindActivity;
import com.pelletia.woqu.activity.HomeActivity;
import com.pelletia.woqu.device.DeviceFragment;
import com.pelletia.woqu.model.Bike;
import com.pelletia.woqu.overlay.RouteOverlay;
import com.pelletia.woqu.util.CoordTransform;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: its two tabs, the device tab (bikes, picker, guide, locate, navigate, compass), binding a bike. */
public class HomeTabsTest extends AppTestBase {
    // Seed bike 1's position as the server gives it (WGS-84).
    private static final LatLng BIKE_1 = new LatLng(30.2592, 120.1436);
    // The phone's own location fix.
    private static final LatLng PHONE_FIX = new LatLng(30.2500, 120.1300);

    @Test
    public void swipeAndTabBarSwitchTabs() throws Exception {
        signIn();
        HomeActivity home = openHome(new Intent(app, HomeActivity.class));
        // Opening home must ask for fine location.
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        ViewPager pager = home.findViewById(R.id.main_mypager);
        assertEquals(0, pager.getCurrentItem());

        // A swipe to the left opens the user tab.
        float y = pager.getHeight() / 2f;
        // A 250 px leftward drag over 60 ms, in five 50 px steps, is what should flip the pager to
        // the next page.
        touch(pager, MotionEvent.ACTION_DOWN, 290, y, 0);
        for (int i = 1; i <= 5; i++) {
            touch(pager, MotionEvent.ACTION_MOVE, 290 - i * 50, y, i * 10);
        }
        touch(pager, MotionEvent.ACTION_UP, 40, y, 60);
        idle(1000);
        assertEquals(1, pager.getCurrentItem());

        // The tab bar's left cell brings the device tab back.
        View bar = home.findViewById(R.id.ntb_horizontal);
        // With two equal cells, a quarter of the bar's width is the middle of the left cell.
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 4f, bar.getHeight() / 2f, 0);
        idle(1000);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void deviceTabShowsCurrentBikeAndSwitchesThroughPicker() throws Exception {
        signIn();
        HomeActivity home = openHome(new Intent(app, HomeActivity.class));
        DeviceFragment tab = deviceTab(home);
        TextView title = home.findViewById(R.id.tv_title);
        // The marker field is set once the bike has loaded, so the checks below see a drawn bike.
        waitFor(() -> field(tab, "bikeMarker") != null);
        assertEquals("小绿", title.getText().toString());
        // Both bikes are also kept in the local LitePal store.
        assertEquals(2, LitePal.findAll(Bike.class).size());
        assertOnMap(tab, (Marker) field(tab, "bikeMarker"));
        // The marker must sit exactly on bike 1's converted position.
        assertSamePlace(CoordTransform.convertFromGps(app, BIKE_1), ((Marker) field(tab, "bikeMarker")).getPosition());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_main).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_go).getVisibility());

        RecyclerView rows = openPicker(home);
        // The row is tapped as a touch on the RecyclerView, not by a click call on the row.
        tap(rows, row(rows, "通勤车"));
        assertEquals("通勤车", title.getText().toString());
        assertEquals(2, prefs().getDeviceId());
        // Bike 2 is unlocked: the go panel shows.
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_go).getVisibility());

        // Guide overlays are counted as decor children from the highlight library; img_add must
        // add exactly one.
        int guides = guides(home);
        home.findViewById(R.id.img_add).performClick();
        assertEquals(guides + 1, guides(home));

        // The choice is kept: the home screen opens on bike 2 again.
        HomeActivity again = openHome(new Intent(app, HomeActivity.class));
        // A new activity reads the saved choice and must show bike 2.
        TextView title2 = again.findViewById(R.id.tv_title);
        waitFor(() -> "通勤车".equals(title2.getText().toString()));
    }

    @Test
    public void locatesAndNavigatesToBike() throws Exception {
        HomeActivity home = openLocated();
        DeviceFragment tab = deviceTab(home);
        // The converted position the map should use for bike 1.
        LatLng bike = CoordTransform.convertFromGps(app, BIKE_1);

        home.findViewById(R.id.bike_btn).performClick();
        Marker marker = (Marker) field(tab, "bikeMarker");
        assertOnMap(tab, marker);
        assertSamePlace(bike, marker.getPosition());
        // Locating moves the camera onto the bike.
        assertSamePlace(bike, aMap(tab).getCameraPosition().target);

        // The first click draws a route: one polyline, the bike marker taken off the map, and a
        // start marker at the phone's fix.
        home.findViewById(R.id.navigation_btn).performClick();
        idle(100);
        RouteOverlay route = (RouteOverlay) field(tab, "routeOverlay");
        assertNotNull(route);
        assertEquals(1, mapList(tab, "polylines").size());
        assertFalse(mapList(tab, "markers").contains(marker));
        assertOnMap(tab, route.getStartMarker());
        // The start marker sits on the raw fix, compared without conversion.
        assertSamePlace(PHONE_FIX, route.getStartMarker().getPosition());
        List<?> line = (List<?>) field(field(mapList(tab, "polylines").get(0), "options"), "points");
        // The route's last point must be the converted bike position.
        assertSamePlace(bike, (LatLng) line.get(line.size() - 1));

        // A second click clears the route, puts the bike marker back and recentres on the bike.
        home.findViewById(R.id.navigation_btn).performClick();
        assertEquals(0, mapList(tab, "polylines").size());
        assertOnMap(tab, (Marker) field(tab, "bikeMarker"));
        assertSamePlace(bike, aMap(tab).getCameraPosition().target);
    }

    @Test
    public void compassTurnsStartMarker() throws Exception {
        // The orientation sensor is added before home opens, so the tab can find it.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(orientation);
        HomeActivity home = openLocated();
        DeviceFragment tab = deviceTab(home);
        home.findViewById(R.id.navigation_btn).performClick();
        idle(100);
        Marker start = ((RouteOverlay) field(tab, "routeOverlay")).getStartMarker();
        // The compass turns the route's start marker itself.
        assertSame(start, field(tab, "compassMarker"));

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[]{90, 0, 0}).build());
        // The marker turns against the heading: azimuth 90 gives 360 − 90 = 270 degrees.
        assertEquals(270f, (float) field(start, "rotateAngle"), 0.01f);
    }

    @Test
    public void bindsScannedBikeWhichBecomesCurrent() throws Exception {
        String token = signIn();
        // With the camera already granted, tapping add goes straight to the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        HomeActivity home = openHome(new Intent(app, HomeActivity.class));
        TextView title = home.findViewById(R.id.tv_title);
        waitFor(() -> title.getText().length() > 0);

        RecyclerView rows = openPicker(home);
        // Two bike rows come first, so the add row is the third child.
        View add = rows.getChildAt(2);
        assertEquals("添加车辆", ((TextView) add).getText().toString());
        tap(rows, add);

        Intent scan = next(CaptureActivity.class);
        // The scanned code comes back as the result of the scanner intent.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, scanCode(scan, "WQ9NEW0001"));
        Intent bind = next(DeviceBindActivity.class);
        assertEquals("WQ9NEW0001", bind.getStringExtra("ecu_uuid"));
        DeviceBindActivity bindScreen = start(DeviceBindActivity.class, bind);
        ((EditText) bindScreen.findViewById(R.id.device_name_et)).setText("新车");
        bindScreen.findViewById(R.id.yes_btn).performClick();

        // Binding opens home; by then the server lists three bikes, with the new one last.
        Intent next = next(HomeActivity.class);
        JSONArray bikes = JSON.parseObject(call("GET", "v1/bikes", null, token)).getJSONArray("bikes");
        assertEquals(3, bikes.size());
        int newId = bikes.getJSONObject(2).getIntValue("id");
        assertEquals("新车", bikes.getJSONObject(2).getString("name"));
        // The new bike becomes current in the prefs and is saved once in LitePal.
        assertEquals(newId, prefs().getDeviceId());
        assertEquals(1, LitePal.where("bike_id = ?", newId + "").find(Bike.class).size());

        HomeActivity newHome = openHome(next);
        TextView newTitle = newHome.findViewById(R.id.tv_title);
        waitFor(() -> "新车".equals(newTitle.getText().toString()));
    }

    @Test
    public void navigateWithoutOwnFixToastsAndDrawsNoRoute() throws Exception {
        signIn();
        HomeActivity home = openHome(new Intent(app, HomeActivity.class));
        DeviceFragment tab = deviceTab(home);
        waitFor(() -> field(tab, "bikeMarker") != null);
        home.findViewById(R.id.navigation_btn).performClick();
        idle(100);
        assertEquals("起始点定位有误", toast());
        assertNull(field(tab, "routeOverlay"));
    }

    @Test
    public void emptyTitleOpensScannerOnceCameraIsGranted() throws Exception {
        String token = signIn();
        // Both bikes are removed, so the title has nothing to show.
        call("DELETE", "v1/bike", "{\"bike_id\":1}", token);
        call("DELETE", "v1/bike", "{\"bike_id\":2}", token);
        HomeActivity home = openHome(new Intent(app, HomeActivity.class));
        DeviceFragment tab = deviceTab(home);
        // Once the progress dialog field clears, loading is over and the blank title is final.
        waitFor(() -> field(tab, "progressDialog") == null);
        assertEquals("", ((TextView) home.findViewById(R.id.tv_title)).getText().toString());

        home.findViewById(R.id.layout_title).performClick();
        // Without the permission, the title tap only asks for the camera and starts no scanner.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
        assertFalse(started(CaptureActivity.class));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        home.findViewById(R.id.layout_title).performClick();
        Intent scan = next(CaptureActivity.class);
        // Leaving the scanner without a code opens no bind screen.
        shadowOf(home).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertFalse(started(DeviceBindActivity.class));
    }

    @Test
    public void bindChecksNameAndCodeAndShowsServerRefusal() throws Exception {
        String token = signIn();
        DeviceBindActivity noName = start(DeviceBindActivity.class,
                new Intent(app, DeviceBindActivity.class).putExtra("ecu_uuid", "WQ9NEW0002"));
        noName.findViewById(R.id.yes_btn).performClick();
        // The name is checked first, so this toast comes before any use of the code.
        assertEquals("请填写设备名称", toast());
        DeviceBindActivity noCode = start(DeviceBindActivity.class);
        ((EditText) noCode.findViewById(R.id.device_name_et)).setText("新车");
        noCode.findViewById(R.id.yes_btn).performClick();
        // No ecu_uuid extra is given, so the code check fails.
        assertEquals("扫描结果为空", toast());
        Thread.sleep(300);
        idle(300);
        // After wall time and looper time pass, the same toast is still current, so no later toast
        // replaced it.
        assertEquals("扫描结果为空", toast());

        // Bike 1's code is bound already: the server's refusal shows and home does not open.
        DeviceBindActivity taken = start(DeviceBindActivity.class,
                new Intent(app, DeviceBindActivity.class).putExtra("ecu_uuid", "WQ8A2F5C01"));
        ((EditText) taken.findViewById(R.id.device_name_et)).setText("新车");
        taken.findViewById(R.id.yes_btn).performClick();
        // This code is already bound to bike 1; the refusal shows as a toast, home does not open,
        // and the bike count stays 2.
        waitFor(() -> "该设备已被绑定".equals(toast()));
        assertFalse(started(HomeActivity.class));
        assertEquals(2, JSON.parseObject(call("GET", "v1/bikes", null, token)).getJSONArray("bikes").size());
    }

    private HomeActivity openHome(Intent intent) {
        return start(HomeActivity.class, intent);
    }

    /** Signed in, a location fix for the phone, home open with bike 1 on the map. */
    private HomeActivity openLocated() throws Exception {
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(PHONE_FIX.latitude);
        fix.setLongitude(PHONE_FIX.longitude);
        // The fix is stamped with the current time before it is simulated.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        HomeActivity home = openHome(new Intent(app, HomeActivity.class));
        DeviceFragment tab = deviceTab(home);
        waitFor(() -> field(tab, "bikeMarker") != null);
        return home;
    }

    private static DeviceFragment deviceTab(HomeActivity home) {
        // Takes the first fragment as the device tab; the pager's order decides this.
        return (DeviceFragment) home.getSupportFragmentManager().getFragments().get(0);
    }

    /** Taps the title; the picker's rows. */
    private RecyclerView openPicker(HomeActivity home) {
        home.findViewById(R.id.layout_title).performClick();
        // The picker is the latest popup window; the idle lets its rows lay out before they are
        // read.
        RecyclerView rows = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.devide_rv);
        idle(100);
        return rows;
    }

    private static View row(RecyclerView rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Every row is cast to TextView, so any other child type fails the lookup.
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(name)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static int guides(HomeActivity home) {
        ViewGroup decor = (ViewGroup) home.getWindow().getDecorView();
        int count = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            // Overlays are recognised only by their class's package prefix.
            if (decor.getChildAt(i).getClass().getName().startsWith("zhy.com.highlight")) {
                count++;
            }
        }
        return count;
    }

    /** Whether the app has started a screen of that class (since the last look). */
    private boolean started(Class<?> screen) {
        idle(100);
        // Takes every started intent since the last look; once taken, an intent is not seen again.
        for (Intent i = takeStarted(); i != null; i = takeStarted()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                return true;
            }
        }
        return false;
    }

    /** The next screen of that class the app starts, passing over others (e.g. the Bluetooth request). */
    private Intent next(Class<?> screen) throws InterruptedException {
        Intent intent = nextStarted();
        // Intents without a component, or for other classes, are skipped until one for the wanted
        // class arrives.
        while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(screen.getName())) {
            intent = nextStarted();
        }
        return intent;
    }

    /** The scanner stand-in: the code typed and confirmed comes back as its result. */
    private Intent scanCode(Intent intent, String code) {
        CaptureActivity capture = start(CaptureActivity.class, intent);
        // The scanner's form is taken by position: first child the code field, second the confirm
        // control.
        ViewGroup form = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(code);
        form.getChildAt(1).performClick();
        // The scanner must finish with RESULT_OK before its result intent is returned.
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        return shadowOf(capture).getResultIntent();
    }

    private static void tap(View parent, View child) {
        // The centre of the child, in the parent's coordinates.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        touch(parent, MotionEvent.ACTION_DOWN, x, y, 0);
        touch(parent, MotionEvent.ACTION_UP, x, y, 50);
    }

    private static void touch(View view, int action, float x, float y, long later) {
        // Down time is now, and the event time is later ms after it, which is how move and up
        // events get their speed.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + later, action, x, y, 0));
    }

    private static AMap aMap(DeviceFragment tab) {
        return (AMap) field(tab, "aMap");
    }

    private static List<?> mapList(DeviceFragment tab, String name) {
        return (List<?>) field(aMap(tab), name);
    }

    private static void assertOnMap(DeviceFragment tab, Marker marker) {
        assertTrue(mapList(tab, "markers").contains(marker));
    }

    private static void assertSamePlace(LatLng expected, LatLng actual) {
        // A 1e-9 degree tolerance means the positions must match exactly, bar rounding.
        assertEquals(expected.latitude, actual.latitude, 1e-9);
        assertEquals(expected.longitude, actual.longitude, 1e-9);
    }
}
