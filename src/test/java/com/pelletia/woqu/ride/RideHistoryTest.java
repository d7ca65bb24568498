package com.pelletia.woqu.ride;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.pelletia.woqu.AppTestBase;
import com.pelletia.woqu.R;
import com.pelletia.woqu.activity.HistoryActivity;
import com.pelletia.woqu.util.CoordTransform;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class RideHistoryTest extends AppTestBase {

    /** Job 30: page 1 listed, the newest ride drawn, a tapped one redrawn; pull down reloads, pull up appends. */
    @Test
    public void historyListsPagesAndDrawsRides() throws Exception {
        String token = signIn();
        HistoryActivity history = open(1);
        RecyclerView list = history.findViewById(R.id.history_rv);
        assertEquals(3, list.getAdapter().getItemCount());

        // Ride 14, the newest: 9 points coloured by speed band; start, end and top-speed (74 km/h) markers.
        AMap map = ((MapView) history.findViewById(R.id.history_map)).getMap();
        Object track = field(only(field(map, "polylines")), "options");
        assertEquals(9, ((List<?>) field(track, "points")).size());
        List<Integer> colors = new ArrayList<>();
        for (int c : new int[]{R.color.color_map_1, R.color.color_map_1, R.color.color_map_2, R.color.color_map_4,
                R.color.color_map_5, R.color.color_map_6, R.color.color_map_7, R.color.color_map_3, R.color.color_map_1}) {
            colors.add(ContextCompat.getColor(history, c));
        }
        assertEquals(colors, field(track, "colorValues"));
        List<?> markers = field(map, "markers");
        assertEquals(3, markers.size());
        LatLng top = field(markers.get(2), "position");
        LatLng expected = CoordTransform.convertFromGps(app, new LatLng(30.2552, 120.1497));
        assertEquals(expected.latitude, top.latitude, 1e-9);
        assertEquals(expected.longitude, top.longitude, 1e-9);

        // Tapping ride 11 draws its 10 points instead.
        scrollToRow(list, 2).findViewById(R.id.layout_history).performClick();
        assertEquals(10, ((List<?>) field(field(only(field(map, "polylines")), "options"), "points")).size());

        // Eight more rides on the server: page 1 is the ten newest, page 2 the last one.
        addRides(token, 8);
        View refresh = history.findViewById(R.id.swipeLayout);
        pullDown(list, refresh);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        pullUp(list, refresh);
        waitFor(() -> list.getAdapter().getItemCount() == 11);
    }

    /**
     * Job 31: in edit mode the ticked ride is deleted on the server and the list reloads without it.
     * A tick left without deleting is gone once the list reloads with a new ride on top, and the
     * reload leaves edit mode.
     */
    @Test
    public void deleteTickedRides() throws Exception {
        String token = signIn();
        HistoryActivity history = open(1);
        RecyclerView list = history.findViewById(R.id.history_rv);
        history.findViewById(R.id.tv_menu).performClick();
        scrollToRow(list, 1).findViewById(R.id.history_cb).performClick();
        addRides(token, 1);
        List<Integer> kept = rideIds(token);
        kept.remove(Integer.valueOf(12));
        pullDown(list, history.findViewById(R.id.swipeLayout));
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(View.GONE, history.findViewById(R.id.layout_edit).getVisibility());
        assertEquals("编辑", text(history, R.id.tv_menu));
        history.findViewById(R.id.tv_menu).performClick();
        assertEquals(View.VISIBLE, history.findViewById(R.id.layout_edit).getVisibility());
        assertFalse(((CheckBox) scrollToRow(list, 1).findViewById(R.id.history_cb)).isChecked());
        scrollToRow(list, 2).findViewById(R.id.history_cb).performClick();
        RecyclerView.Adapter<?> ticked = list.getAdapter();
        history.findViewById(R.id.edit_delete_tv).performClick();

        waitFor(() -> rideIds(token).equals(kept));
        waitFor(() -> list.getAdapter() != ticked && list.getAdapter().getItemCount() == 3);
        assertEquals("2024-11-02 08:12:05", date(list, 2));
        // The reloaded list is out of edit mode: one tap on the menu enters it again.
        history.findViewById(R.id.tv_menu).performClick();
        assertEquals(View.VISIBLE, history.findViewById(R.id.layout_edit).getVisibility());
    }

    /** A delete after paging starts over: the next pull up asks for page 2 again. */
    @Test
    public void deleteAfterPagingStartsOverAtPageOne() throws Exception {
        String token = signIn();
        addRides(token, 9);
        HistoryActivity history = open(1);
        RecyclerView list = history.findViewById(R.id.history_rv);
        View refresh = history.findViewById(R.id.swipeLayout);
        pullUp(list, refresh);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        history.findViewById(R.id.tv_menu).performClick();
        scrollToRow(list, 0).findViewById(R.id.history_cb).performClick();
        history.findViewById(R.id.edit_delete_tv).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        pullUp(list, refresh);
        waitFor(() -> list.getAdapter().getItemCount() == 11);
    }

    /** Select all deletes every ride of the bike; the empty result shows the empty image and edit is refused. */
    @Test
    public void deleteAllShowsTheEmptyImage() throws Exception {
        String token = signIn();
        HistoryActivity history = open(1);
        history.findViewById(R.id.tv_menu).performClick();
        history.findViewById(R.id.edit_all_tv).performClick();
        history.findViewById(R.id.edit_delete_tv).performClick();

        waitFor(() -> history.findViewById(R.id.no_img).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, history.findViewById(R.id.layout_history).getVisibility());
        assertEquals(Arrays.asList(), rideIds(token));
        history.findViewById(R.id.tv_menu).performClick();
        assertEquals("当前没有历史轨迹", toast());
    }

    /** A ride still running (time_to 0001-01-01 08:00:00) is left out of the list. */
    @Test
    public void runningRideIsLeftOut() throws Exception {
        signIn();
        HistoryActivity history = open(2);
        RecyclerView list = history.findViewById(R.id.history_rv);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("2024-11-04 08:00:00", date(list, 0));
    }

    private HistoryActivity open(int bikeId) throws Exception {
        HistoryActivity history = start(HistoryActivity.class, new Intent(app, HistoryActivity.class).putExtra("bike_id", bikeId));
        waitFor(() -> history.findViewById(R.id.layout_history).getVisibility() == View.VISIBLE
                || history.findViewById(R.id.no_img).getVisibility() == View.VISIBLE);
        return history;
    }

    /** Starts and ends rides of bike 1 on the server, as the device tab does. */
    private void addRides(String token, int count) throws Exception {
        for (int i = 0; i < 2 * count; i++) {
            call("POST", "", "{\"bike_id\":1}", token);
        }
    }

    /** Ids of bike 1's rides on the server, newest first. */
    private List<Integer> rideIds(String token) {
        try {
            String reply = call("GET", "v1/rides?bike_id=1&page=1&per_page=50", null, token);
            List<Integer> ids = new ArrayList<>();
            for (Object ride : JSON.parseObject(reply).getJSONArray("rides")) {
                ids.add(((JSONObject) ride).getInteger("id"));
            }
            return ids;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String date(RecyclerView list, int position) {
        return text(scrollToRow(list, position), R.id.history_date);
    }

    /** Scrolls to the first row, then pulls down past it. */
    private void pullDown(RecyclerView list, View refresh) {
        list.scrollToPosition(0);
        idle(100);
        pull(refresh, 5, refresh.getHeight() - 5);
    }

    /** Scrolls to the last row, then pulls up past it. */
    private void pullUp(RecyclerView list, View refresh) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle(100);
        pull(refresh, refresh.getHeight() - 5, 5);
    }

    private static Object only(List<?> items) {
        assertEquals(1, items.size());
        return items.get(0);
    }
}
