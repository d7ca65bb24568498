/*
 * Drives the fence list and fence detail screens under Robolectric for bikes 1 and 2, and checks
 * what the AMap map holds after each step against the fence the server returns. Each test signs in
 * first and keeps the token in a field, so the fence helper can send it with its GET. Map contents
 * are read from the map object's private "circles" and "markers" lists. assertCircle requires
 * exactly one circle, so a leftover or duplicate circle fails the check. Stored positions are
 * plain GPS values, and they are compared with the map only after CoordTransform converts them.
 */
package com.pelletia.woqu.fence;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.pelletia.woqu.AppTestBase;
import com.pelletia.woqu.R;
import com.pelletia.woqu.activity.FenceDetailActivity;
import com.pelletia.woqu.activity.FenceListActivity;
import com.pelletia.woqu.util.CoordTransform;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FenceTest extends AppTestBase {
    /**
     * Set by each test's signIn; fence() sends it, so it must be assigned before the first fence
     * lookup.
     */
    private String token;

    /** Job 27: bike 1's fence is drawn as a marker and a circle; bike 2 (none) shows the empty image and 新建. */
    @Test
    public void showsTheBikesFenceOrTheEmptyState() throws Exception {
        token = signIn();
        FenceListActivity list = openList(1).get();
        // Waiting on the layout's visibility gives the fence time to arrive before the map is
        // inspected.
        waitFor(() -> list.findViewById(R.id.layout_fence).getVisibility() == View.VISIBLE);
        // Bike 1's stored centre, converted the way the map shows it; its radius is 1500 m, which
        // the edit test reads as seek bar progress 15.
        LatLng centre = CoordTransform.convertFromGps(app, new LatLng(30.2590, 120.1450));
        assertCircle(map(list), centre, 1500);
        List<Marker> markers = items(map(list), "markers");
        assertEquals(1, markers.size());
        assertNear(centre, markers.get(0).getPosition());
        // The camera is expected to be centred on the fence itself, within one metre.
        assertNear(centre, map(list).getCameraPosition().target);
        assertEquals(View.GONE, list.findViewById(R.id.no_img).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.tv_menu).getVisibility());

        // Bike 2 has no fence, so the empty image and the tv_menu action must show instead of the
        // fence layout.
        FenceListActivity empty = openList(2).get();
        waitFor(() -> empty.findViewById(R.id.no_img).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.layout_fence).getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_menu).getVisibility());
        assertTrue(items(map(empty), "circles").isEmpty());
    }

    /** Job 28: 新建 opens type 1; the circle follows the centre and the seek bar; 确认 stores it; the list then shows it. */
    @Test
    public void createsTheFenceSetOnTheMap() throws Exception {
        token = signIn();
        ActivityController<FenceListActivity> listController = openList(2);
        FenceListActivity list = listController.get();
        waitFor(() -> list.findViewById(R.id.no_img).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.tv_menu).performClick();
        // The click only records an intent; the detail screen is started by hand from it, because
        // Robolectric does not start launched activities itself.
        Intent intent = justStarted();
        assertEquals(1, intent.getIntExtra("type", -1));
        FenceDetailActivity detail = start(FenceDetailActivity.class, intent);
        AMap map = map(detail);
        // A short idle lets the new detail screen draw its first circle: 2000 m around the camera
        // target.
        idle(100);
        assertCircle(map, map.getCameraPosition().target, 2000);

        // Each level button sets a fixed zoom (level1→5, level2→10, level3→13, level4→17), and the
        // zero delta demands exact values.
        int[] levels = {R.id.level1_tv, R.id.level2_tv, R.id.level3_tv, R.id.level4_tv};
        float[] zooms = {5, 10, 13, 17};
        for (int i = 0; i < levels.length; i++) {
            detail.findViewById(levels[i]).performClick();
            assertEquals(zooms[i], map.getCameraPosition().zoom, 0);
        }
        LatLng centre = new LatLng(30.2700, 120.1600);
        // Moving the camera must drag the circle with it, keeping the 2000 m radius.
        map.moveCamera(CameraUpdateFactory.changeLatLng(centre));
        assertCircle(map, centre, 2000);
        ((SeekBar) detail.findViewById(R.id.size_seekbar)).setProgress(12);
        assertCircle(map, centre, 1200);

        // tv_menu is the confirm action here; waiting for the screen to finish keeps the fence
        // read from running before the save.
        detail.findViewById(R.id.tv_menu).performClick();
        waitFor(detail::isFinishing);
        JSONObject stored = fence(2);
        // A fence created through type 1 is stored with fence_type 3.
        assertEquals(3, stored.getIntValue("fence_type"));
        assertEquals(1200, stored.getIntValue("radius"));

        // Pausing and resuming the same controller runs the list's resume path again, and the wait
        // below expects the new fence to appear.
        listController.pause().resume();
        waitFor(() -> list.findViewById(R.id.layout_fence).getVisibility() == View.VISIBLE);
        assertCircle(map(list), centre, 1200);
    }

    /** Job 29: 修改 opens type 2 at the stored fence; a new radius is saved with PUT; 删除 removes it. */
    @Test
    public void editsThenDeletesTheFence() throws Exception {
        token = signIn();
        ActivityController<FenceListActivity> listController = openList(1);
        FenceListActivity list = listController.get();
        waitFor(() -> list.findViewById(R.id.layout_fence).getVisibility() == View.VISIBLE);
        // updata_tv is the edit action; its intent must carry type 2.
        list.findViewById(R.id.updata_tv).performClick();
        Intent intent = justStarted();
        assertEquals(2, intent.getIntExtra("type", -1));
        FenceDetailActivity detail = start(FenceDetailActivity.class, intent);
        AMap map = map(detail);
        idle(100);
        SeekBar seekBar = detail.findViewById(R.id.size_seekbar);
        LatLng centre = CoordTransform.convertFromGps(app, new LatLng(30.2590, 120.1450));
        // The seek bar opens at the stored radius: 1500 m shows as progress 15.
        assertEquals(15, seekBar.getProgress());
        assertNear(centre, map.getCameraPosition().target);
        assertCircle(map, centre, 1500);

        // 25 → 2500 m; the save keeps the fence's id 31, so it updates the fence rather than
        // adding one.
        seekBar.setProgress(25);
        detail.findViewById(R.id.tv_menu).performClick();
        waitFor(detail::isFinishing);
        JSONObject stored = fence(1);
        assertEquals(31, stored.getIntValue("id"));
        assertEquals(2500, stored.getIntValue("radius"));
        // The stored centre stays in raw GPS coordinates, while the map shows the converted one.
        assertNear(new LatLng(30.2590, 120.1450), new LatLng(stored.getDoubleValue("lat"), stored.getDoubleValue("lng")));

        listController.pause().resume();
        waitFor(() -> !items(map(list), "circles").isEmpty());
        assertCircle(map(list), centre, 2500);
        // After the delete, the list must fall back to the same empty state that bike 2 shows.
        list.findViewById(R.id.delete_tv).performClick();
        waitFor(() -> list.findViewById(R.id.no_img).getVisibility() == View.VISIBLE);
        assertNull(fence(1));
        assertEquals(View.GONE, list.findViewById(R.id.layout_fence).getVisibility());
        assertEquals("新建", text(list, R.id.tv_menu));
        assertTrue(items(map(list), "circles").isEmpty());
    }

    /** Without a bike id the list asks nothing, and 确认 on the detail toasts and stores nothing. */
    @Test
    public void noBikeIdSendsNothing() throws Exception {
        token = signIn();
        // Started with no bike_id extra at all.
        FenceListActivity list = start(FenceListActivity.class);
        // After 500 ms neither the empty image nor the fence layout shows, because no fence answer
        // has set either one.
        idle(500);
        assertEquals(View.GONE, list.findViewById(R.id.no_img).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.layout_fence).getVisibility());
        list.findViewById(R.id.tv_menu).performClick();
        // The intent from the list also lacks a bike id, so the detail screen has none to save
        // under.
        FenceDetailActivity detail = start(FenceDetailActivity.class, justStarted());
        detail.findViewById(R.id.tv_menu).performClick();
        idle(500);
        assertEquals("创建失败", toast());
        // The failed create leaves the detail screen open, and bike 2 gains no fence.
        assertFalse(detail.isFinishing());
        assertNull(fence(2));
    }

    /**
     * Returns the controller rather than the activity, so tests can pause and resume the list
     * later.
     */
    private ActivityController<FenceListActivity> openList(int bikeId) {
        return open(Robolectric.buildActivity(FenceListActivity.class,
                new Intent(app, FenceListActivity.class).putExtra("bike_id", bikeId)));
    }

    private JSONObject fence(int bikeId) throws Exception {
        // fastjson's getJSONObject gives null when the reply has no "fence" key, which is how a
        // deleted fence is detected.
        return JSON.parseObject(call("GET", "v1/fence?bike_id=" + bikeId, null, token)).getJSONObject("fence");
    }

    private static AMap map(Activity activity) {
        // Both screens hold their map in a MapView with the same id, so this works for the list
        // and the detail screen.
        return ((MapView) activity.findViewById(R.id.fence_map)).getMap();
    }

    /** The one circle on the map has this centre (within a metre) and radius in metres. */
    private static void assertCircle(AMap map, LatLng centre, double radius) {
        List<Object> circles = items(map, "circles");
        assertEquals(1, circles.size());
        // Centre and radius come from the circle's private options object; the radius must match
        // within half a metre.
        Object options = field(circles.get(0), "options");
        assertNear(centre, (LatLng) field(options, "center"));
        assertEquals(radius, (double) field(options, "radius"), 0.5);
    }

    private static void assertNear(LatLng expected, LatLng actual) {
        // calculateLineDistance returns metres, so the points must be under one metre apart; the
        // failure message prints both.
        assertTrue(expected + " vs " + actual, AMapUtils.calculateLineDistance(expected, actual) < 1);
    }

    private static <T> List<T> items(AMap map, String name) {
        // Unchecked cast of a named private list on the map; the element type is whatever the
        // caller assigns to.
        return field(map, name);
    }
}
