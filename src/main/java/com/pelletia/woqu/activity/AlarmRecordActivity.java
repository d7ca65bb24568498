/*
 * Lists a bike's alarm records page by page from the server and shows the chosen alarm on a map
 * above the list. The bike comes from the "bike_id" intent extra. loadAlarms appends each page to
 * the shared alarms list and switches between the list and a no-data image. showAlarms then binds
 * the adapter and marks the first alarm. Pulling down resets to page 1 and pulling up asks for the
 * next page, through onRefresh. Tapping a row clears the map and moves the camera to that alarm's
 * converted position. A menu action opens the alarm settings for the same bike.
 */
package com.pelletia.woqu.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.pelletia.woqu.R;
import com.pelletia.woqu.adapter.AlarmAdapter;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;
import com.pelletia.woqu.model.Alarm;
import com.pelletia.woqu.push.ActivityNavigator;
import com.pelletia.woqu.util.CoordTransform;
import com.pelletia.woqu.util.NetworkUtils;
import com.pelletia.woqu.util.NotificationHandler;
import com.pelletia.woqu.util.ToastUtils;
import com.pelletia.woqu.view.SwipyRefreshLayout;
import com.pelletia.woqu.view.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AlarmRecordActivity extends BaseTitleActivity implements View.OnClickListener, AMap.CancelableCallback, SwipyRefreshLayout.OnRefreshListener {
    private SwipyRefreshLayout refreshLayout;
    private RecyclerView alarmListView;
    private AlarmAdapter alarmAdapter;
    /**
     * Page number, counted from 1, of the last page requested. reloadFirstPage resets it to 1 and
     * loadNextPage raises it.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    /**
     * Holds every page loaded since the last reload. Reload replaces it with a new list, and the
     * adapter is built on this list whenever page 1 is shown.
     */
    private List<Alarm> alarms = new ArrayList<>();
    private Marker alarmMarker;
    private MapView mapView = null;
    private AMap aMap = null;
    /**
     * -1 means no bike_id extra was given; loadAlarms then only shows a failure toast and sends no
     * request.
     */
    private int bikeId = -1;
    private LinearLayout alarmLayout;
    private ImageView noDataImage;
    private TextView navigationView;
    /**
     * Builds a GET query from bike_id, page and per_page; for example, bikeId 7, page 2 and
     * perPage 10 append bike_id=7&page=2&per_page=10 to the alarm endpoint. The loading dialog
     * shown here is dismissed in both the success and the failure callback.
     */
    private void loadAlarms(int page, int perPage) {
        if (bikeId == -1) {
            ToastUtils.showToast(this, "查询失败");
        }else {
            NetworkUtils.showNetworkDialog(this);
            showDialog(getString(R.string.dialog_search));
            String url = "https://api.app.example/v1/alarm?";
            String id = "bike_id=" + bikeId;
            String pageParam = "&page=" + page;
            String size = "&per_page=" + perPage;
            HttpClient.get()
                    .url(url + id + pageParam + size)
                    .build()
                    .execute(new ResponseCallback() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String data = response.getResult().toString();
                            try {
                                // The body must carry "status" and "amount"; 200 means success,
                                // and amount is the number of alarms in the "alarms" array of this
                                // page.
                                int status = new JSONObject(data).getInt("status");
                                int amount = new JSONObject(data).getInt("amount");
                                if (status == 200) {
                                    // Results are appended, never replaced, so later pages extend
                                    // the list. An empty page leaves the list as it is and shows
                                    // the no-more toast.
                                    if (amount > 0) {
                                        List<Alarm> list = com.alibaba.fastjson.JSONObject.parseArray(new JSONObject(data).getJSONArray("alarms").toString(), Alarm.class);
                                        for (Alarm alarm : list) {
                                            alarms.add(alarm);
                                        }
                                    }else {
                                        ToastUtils.showToast(AlarmRecordActivity.this, "没有更多");
                                    }
                                    // Visibility follows the whole list, not this page; for
                                    // example, an empty page 2 after a full page 1 still shows the
                                    // list and calls showAlarms again.
                                    if (alarms.size()==0) {
                                        noDataImage.setVisibility(View.VISIBLE);
                                        alarmLayout.setVisibility(View.GONE);
                                    }else {
                                        noDataImage.setVisibility(View.GONE);
                                        alarmLayout.setVisibility(View.VISIBLE);
                                        showAlarms();
                                    }
                                    // An empty later page is asked for again by the next pull.
                                    if (amount == 0 && pageIndex > 1) {
                                        pageIndex--;
                                    }
                                } else {
                                    // Any status other than 200 hands the whole raw body to
                                    // NotificationHandler.handleServerMessage.
                                    NotificationHandler.handleServerMessage(AlarmRecordActivity.this, data);
                                }
                            } catch (Exception e) {
                                ToastUtils.showToast(AlarmRecordActivity.this, "查询失败");
                                e.printStackTrace();
                            }
                            dismissDialog();
                        }

                        @Override
                        public void onFailure(NetResponse response) {
                            ToastUtils.showToast(AlarmRecordActivity.this, getString(R.string.error_msg));
                            // A failed later page is asked for again by the next pull.
                            if (pageIndex > 1) {
                                pageIndex--;
                            }
                            dismissDialog();
                        }
                    });
        }
    }
    /**
     * Animates over 600 ms; onFinish and onCancel here are empty.
     */
    private void animateCamera(CameraUpdate cameraUpdate, AMap.CancelableCallback callback) {
        aMap.animateCamera(cameraUpdate, 600, callback);
    }
    /**
     * Needs mapView.onCreate to have run first, which onCreate does before initRecordViews calls this.
     */
    private void initMap() {
        if (aMap == null){
            aMap = mapView.getMap();
        }
        aMap.getUiSettings().setZoomControlsEnabled(false);
    }
    /**
     * The title set here is overwritten further down, so the later text is what shows. Both
     * content views start hidden and the first response decides which one appears. bikeId is read
     * before loadAlarms, and initMap runs before it because showAlarms uses aMap.
     */
    private void initRecordViews(){
        titleView.setText("电子围栏");
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        refreshLayout = findViewById(R.id.swipeLayout);
        alarmListView = findViewById(R.id.alarm_rv);
        alarmLayout = findViewById(R.id.layout_alarm);
        noDataImage = findViewById(R.id.no_img);
        navigationView = findViewById(R.id.navigation_tv);
        navigationView.setOnClickListener(this);
        noDataImage.setVisibility(View.GONE);
        alarmLayout.setVisibility(View.GONE);
        bikeId = getIntent().getIntExtra("bike_id", -1);
        titleView.setText("报警记录");
        menuView.setText("警报设置");
        menuView.setVisibility(View.VISIBLE);
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.openAlarmSet(AlarmRecordActivity.this, bikeId);
            }
        });
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        initMap();
        initRecycler();
        loadAlarms(pageIndex,pageSize);
    }
    /**
     * Pull gestures in both directions are enabled; onRefresh maps a top pull to a reload and a
     * bottom pull to the next page.
     */
    private void initRecycler(){
        alarmListView.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        refreshLayout.setEnabled(true);
        refreshLayout.setOnRefreshListener(AlarmRecordActivity.this);
        refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
    }
    /**
     * Called only when alarms is non-empty, which the get(0) below depends on. Page 1 builds a new
     * adapter on the current list, which after a reload is the new list; later pages pass the list
     * to setAlarms. The row click listener is set again on every call.
     */
    private void showAlarms(){
        if (pageIndex == 1) {
            alarmAdapter = new AlarmAdapter(alarms, this);
            alarmListView.setAdapter(alarmAdapter);
        } else {
            alarmAdapter.setAlarms(alarms);
        }
        alarmAdapter.setListener(new AlarmAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // clear() removes every marker, including the one placed for the first alarm,
                // before the tapped alarm's marker is added.
                aMap.clear();
               LatLng latLng = CoordTransform.convertFromGps(AlarmRecordActivity.this,new LatLng(alarms.get(position).getLat(),alarms.get(position).getLng()));
                // A converted latitude of exactly 0 counts as no location: a toast is shown, but
                // the marker is still placed and the camera still moves.
                if (latLng.latitude==0){
                    ToastUtils.showToast(AlarmRecordActivity.this, "未获取到警报位置信息");
                }
                MarkerOptions markerOption = new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory
                                .fromBitmap(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.ic_fence_bound)))
                        .draggable(false)
                        .setFlat(true);
                alarmMarker =aMap.addMarker(markerOption);
                // The marker carries the alarm id as its object, so the marker can be traced back
                // to its record.
                alarmMarker.setObject(alarms.get(position).getId());
                animateCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition(latLng, 17, 0, 0)), AlarmRecordActivity.this);
            }
        });
        // After every load the map goes back to the first alarm, even when a later page was just
        // appended; the marker placed before (first or tapped alarm) is removed.
        if (alarmMarker != null) {
            alarmMarker.remove();
        }
        Alarm alarm = alarms.get(0);
        LatLng latLng = CoordTransform.convertFromGps(this,new LatLng(alarm.getLat(),alarm.getLng()));
        if (latLng.latitude==0){
                ToastUtils.showToast(this, "未获取到警报位置信息");
            }
        MarkerOptions markerOption = new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory
                        .fromBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_fence_bound)))
                .draggable(false)
                .setFlat(true);
        alarmMarker =aMap.addMarker(markerOption);
        alarmMarker.setObject(alarm.getId());
        animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition(latLng, 17, 0, 0)), this);
    }


    /**
     * Does nothing while the list is empty, so a bottom pull before any result asks for no page.
     * For example, after page 1 the index becomes 2 and page 2 is fetched with the same page size.
     */
    private void loadNextPage() {
        if (alarms.size() != 0) {
            pageIndex++;
            loadAlarms(pageIndex, pageSize);
        }
    }

    /**
     * Removes the last marker placed through alarmMarker, starts a new list and sets the page back
     * to 1. Because pageIndex is 1 again, showAlarms builds a fresh adapter on the new list.
     */
    private void reloadFirstPage() {
        if (alarmMarker != null) {
            alarmMarker.remove();
        }
        alarms = new ArrayList<>();
        pageIndex = 1;
        loadAlarms(pageIndex, pageSize);
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // setRefreshing(false) is called right after the request starts, so the spinner hides at
        // once instead of waiting for the response.
        if (SwipyRefreshLayoutDirection.TOP == direction) {
            reloadFirstPage();
            refreshLayout.setRefreshing(false);
        } else if (SwipyRefreshLayoutDirection.BOTTOM == direction) {
            loadNextPage();
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.navigation_tv:

                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_record);
        mapView = findViewById(R.id.alarm_map);
        // The MapView must get the saved bundle before initRecordViews reaches getMap. The inherited
        // initViews() runs first because initRecordViews uses the inherited title fields.
        mapView.onCreate(savedInstanceState);
        initViews();
        initRecordViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onFinish() {

    }
    /**
     * Only the first down event of BACK closes the screen and is consumed; every other key returns
     * false without reaching super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
           finish();
        return true;
            }
        return false;
    }
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        mapView.onSaveInstanceState(bundle);
    }
}
