/*
 * Shows a pushed alarm as a full-screen map dialog. The alarm comes from the intent's "content"
 * extra as JSON and is drawn only when the "type" extra is UMENGALARM. onCreate hands the saved
 * bundle to the MapView and then binds views and the map. initMap makes this activity the map's
 * location source, so the map drives activate and deactivate, which build and tear down a one-shot
 * location client whose fixes arrive in onLocationChanged. Once the map has loaded, showAlarm
 * parses the alarm, places a marker, fills in the texts and animates the camera there. The check
 * button then opens that bike's alarm records.
 */
package com.pelletia.woqu.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.d.c;
import com.amap.api.services.d.d;
import com.amap.api.services.d.g;
import com.pelletia.woqu.R;
import com.pelletia.woqu.model.UmengAlarm;
import com.pelletia.woqu.push.ActivityNavigator;
import com.pelletia.woqu.util.CoordTransform;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This activity is the location source for the map, the listener for its own location client and
 * the callback for camera animations. The two d.a callbacks, a(c, int) and a(g, int), are empty,
 * so nothing is done with their results.
 */
public class AlarmDialogActivity extends Activity implements View.OnClickListener, AMapLocationListener,
        AMap.CancelableCallback, LocationSource, d.a {
    /**
     * 地图对象类
     */
    private AMap aMap = null;
    private MapView mapView = null; // 用于显示地图组件
    // 定位自己位置显示的Marker的图标
    private com.amap.api.maps.model.Marker locationMarker;
    private Marker alarmMarker;
    private LocationSource.OnLocationChangedListener locationChangedListener;
    // 定位当前位置
    private AMapLocationClientOption locationOption = null;
    private AMapLocationClient locationClient = null;
    /**
     * Cleared by the first successful fix in onLocationChanged; nothing in this class sets it
     * back.
     */
    private boolean firstLocation = true;
    private TextView alarmTypeView, alarmTimeView, alarmLocationView;
    private d geocodeSearch;
    /**
     * Set only in showAlarm from the parsed push content. It stays 0 until the map has loaded and
     * the alarm is shown, and that is the value the check button passes on before then.
     */
    private int bikeId;
    /**
     * Takes epoch seconds and multiplies them by 1000, because Date expects milliseconds; for
     * example, 90 becomes 90000 ms. A value of 0 returns the empty string instead of a formatted
     * time.
     */
    public static String formatTime(String pattern, long seconds) {
        if (seconds == 0)
            return "";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date(seconds * 1000));
    }

    private void bindViews() {
        findViewById(R.id.ignore_btn).setOnClickListener(this);
        findViewById(R.id.check_btn).setOnClickListener(this);

        alarmTypeView = findViewById(R.id.alarm_type_tv);
        alarmTimeView = findViewById(R.id.alarm_time_tv);
        alarmLocationView = findViewById(R.id.alarm_location_tv);
        initMap();
    }
    /**
     * Animates over 600 ms; onFinish and onCancel of the callback are both empty here.
     */
    private void animateCamera(CameraUpdate cameraUpdate, AMap.CancelableCallback callback) {
        aMap.animateCamera(cameraUpdate, 600, callback);
    }
    /**
     * Removes any earlier alarm marker first, so repeated calls leave only one on the map. Camera
     * position 17, 0, 0 means zoom 17 with no tilt or bearing, centred on the alarm.
     */
    private void showAlarm(){
        UmengAlarm umengAlarm = JSONObject.parseObject(getIntent().getStringExtra("content"), UmengAlarm.class);
        bikeId = umengAlarm.getBike_id();
        if (alarmMarker!=null){
            alarmMarker.remove();
        }
        // The push coordinates go through CoordTransform.convertFromGps, so the marker and camera
        // use the converted point rather than the raw latitude and longitude.
        LatLng latLng = CoordTransform.convertFromGps(this,new LatLng(umengAlarm.getAlarm_lat(),umengAlarm.getAlarm_lng()));
        MarkerOptions markerOption = new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory
                        .fromBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_end_map)))
                .draggable(false)
                .setFlat(true);
        alarmMarker =aMap.addMarker(markerOption);
        alarmTypeView.setText(umengAlarm.getBike_name()+"    "+umengAlarm.getAlarm_name());
        String time = AlarmDialogActivity.formatTime("yyyy-MM-dd HH:mm:ss", umengAlarm.getAlarm_time());
        alarmTimeView.setText(time);
        alarmLocationView.setText(umengAlarm.getBike_address());
        animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition(latLng, 17, 0, 0)), this);
    }
    /**
     * Needs mapView.onCreate to have run first, which onCreate does before bindViews. Registering
     * as LocationSource and enabling my-location is what lets the map call activate(). The alarm
     * is drawn only after the map reports it has loaded, and only when the type extra is exactly
     * UMENGALARM.
     */
    private void initMap() {
        if (aMap == null){
            aMap = mapView.getMap();
        }
        // 设置缩放条
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.setLocationSource(this);
        aMap.setMyLocationEnabled(true);
        geocodeSearch = new d(this);
        geocodeSearch.a(this);
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                if (getIntent().getStringExtra("type").equals("UMENGALARM")) {
                    showAlarm();
                }
            }
        });
    }
    @Override
    public void a(c result, int code) {
    }

    @Override
    public void a(g result, int code) {
    }

    /**
     * Keeps the map's listener for use in onLocationChanged. The client is built only when none
     * exists, so a repeated activate reuses the running one. It is configured for a single
     * battery-saving fix with address lookup and no cached location.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        locationChangedListener = listener;
        if (locationClient == null) {
            // 初始化定位AMap
            locationClient = new AMapLocationClient(this);
            locationOption = new AMapLocationClientOption();
            locationOption.setInterval(10000);
            // 设置定位监听
            locationClient.setLocationListener(this);
            locationOption
                    .setLocationMode(AMapLocationMode.Battery_Saving);
            locationOption.setOnceLocation(true);
            // 设置定位参数
            locationClient.setLocationOption(locationOption);
            locationOption.setNeedAddress(true);
            locationOption.setLocationCacheEnable(false);
            locationClient.startLocation();// 启动定位
        }
    }
    @Override
    public void onCancel() {
    }

    /**
     * Clearing the listener makes any late location callback return early. The client is stopped,
     * destroyed and set to null, so the next activate builds a new one.
     */
    @Override
    public void deactivate() {
        locationChangedListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    /**
     * The check button opens the alarm record screen for bikeId before closing this dialog; ignore
     * only closes it.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ignore_btn:
                finish();
                break;
            case R.id.check_btn:
                ActivityNavigator.openAlarmRecord(this,bikeId);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_alarm_dialog);
        // Stretches the window to fill the screen in both directions, whatever size the layout
        // asks for.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        mapView = findViewById(R.id.map);
        // MapView must get onCreate with the saved bundle before getMap is used in initMap, which
        // bindViews reaches. The other lifecycle methods forward to the map view in the same way.
        mapView.onCreate(bundle);
        bindViews();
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
     * Returns early when deactivated (listener is null) or when the location is null. Error code 0
     * is a successful fix: the earlier self marker is removed, options are built for the new point
     * and the first fix clears firstLocation. Any other code is logged under the tag AmapErr with
     * the code and its message.
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (locationChangedListener == null || amapLocation == null) {
            return;
        }
        if (amapLocation != null && amapLocation.getErrorCode() == 0) {
            // 定位成功回调信息，设置相关消息
            final LatLng selfLocation = new LatLng(amapLocation.getLatitude(),
                    amapLocation.getLongitude());
            if (locationMarker != null) {
                locationMarker.remove();
            }
            MarkerOptions selfMarkerOption = new MarkerOptions()
                    .position(selfLocation)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory
                            .fromBitmap(BitmapFactory.decodeResource(
                                    getResources(), R.drawable.ic_location_map)))
                    .draggable(false)
                    .setFlat(true);
            if (firstLocation) {
                if (aMap!=null){

                }
                firstLocation = false;
            }
        } else {
            String errInfo = "定位失败," + amapLocation.getErrorCode() + ": "
                    + amapLocation.getErrorInfo();
            Log.e("AmapErr", errInfo);
        }
    }
    /**
     * Location stops on every pause: the listener is unregistered and the client stopped, then
     * deactivate destroys the client and drops the map's listener.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(this);
            locationClient.stopLocation();
        }
        deactivate();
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
