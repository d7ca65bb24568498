/*
 * Shows an AMap map where the user places a circular fence around the camera center, sets its
 * radius with a seek bar, and then creates it (type 1) or updates it (type 2) on the server. The
 * "type" extra drives the flow. For type 1 the camera centers on the first location fix and a
 * circle is drawn when the map loads. For type 2 a "fence" JSON extra is parsed and the camera
 * moves to its converted center. The camera, seek bar and load handlers all share fenceCircle, and
 * each removes the old circle before adding a new one, so only one is ever visible. The confirm
 * menu converts the camera target with CoordTransform.gcjToWgs84 and sends it with the bike id and
 * a radius in meters.
 */
package com.pelletia.woqu.activity;

import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.pelletia.woqu.R;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;
import com.pelletia.woqu.model.Fence;
import com.pelletia.woqu.util.CoordTransform;
import com.pelletia.woqu.util.NetworkUtils;
import com.pelletia.woqu.util.NotificationHandler;
import com.pelletia.woqu.util.ToastUtils;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.util.HashMap;
import java.util.Map;

public class FenceDetailActivity extends BaseTitleActivity implements View.OnClickListener, AMap.CancelableCallback, AMap.OnMyLocationChangeListener {

    /**
     * Created in onCreate, and its onCreate, onPause, onResume, onSaveInstanceState and onDestroy
     * are forwarded from the activity's own lifecycle methods.
     */
    private MapView mapView = null;
    /**
     * Obtained from mapView in initMap, so every map call in this class depends on initMap having
     * run after mapView.onCreate.
     */
    private AMap aMap = null;
    /**
     * The one fence circle on the map. It is replaced rather than moved, so every writer calls
     * remove() before addCircle.
     */
    private Circle fenceCircle;

    /**
     * Cleared after the first fix in create mode, so later fixes never pull the camera away from
     * where the user has dragged it.
     */
    private boolean firstLocationPending = true;

    private Marker centerMarker;
    /**
     * The camera target at the moment the marker is added. It is used only to compute the marker's
     * screen pixel.
     */
    private LatLng centerLatLng;
    /**
     * Default 13 matches the zoom used in loadFence and onMyLocationChange. The level buttons
     * overwrite it with 5, 10, 13 or 17.
     */
    private int zoomLevel = 13;

    private TextView level1Text, level2Text, level3Text, level4Text;

    private IndicatorSeekBar sizeSeekBar;

    /**
     * Radius in kilometers. Each use multiplies it by 1000 to get meters, so the default 2 gives a
     * 2000 m circle and sends "radius" 2000.0.
     */
    private float radiusKm = 2;

    private int fenceType = -1;//分别为 1创建 2修改

    /**
     * Animates over 600 ms. The activity passes itself as the callback, and its onFinish and
     * onCancel do nothing.
     */
    private void animateCameraTo(final CameraUpdate update, final AMap.CancelableCallback callback) {
        aMap.animateCamera(update, 600L, callback);
    }

    private void initMap() {
        // The null check keeps the existing map object if initMap is ever called again.
        if (aMap == null) aMap = mapView.getMap();
        // 绑定事件
        aMap.setOnMyLocationChangeListener(this);

        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(5);
        // Location updates arrive at a 10000 ms interval and feed onMyLocationChange, which is
        // registered above.
        myLocationStyle.interval(10000);
        myLocationStyle.showMyLocation(true);
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);              //隐藏我的位置按钮
        aMap.getUiSettings().setZoomControlsEnabled(false);                  //隐藏缩放按钮
        aMap.getUiSettings().setScrollGesturesEnabled(true);                //设置手势
        aMap.setMyLocationEnabled(true);
        // Runs once the map has loaded, so the camera target and projection used by
        // addCenterMarker are valid at that point.
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                //第一次加载
                addCenterMarker();

                // Only create mode draws a circle here. Its 2000 m radius equals the default
                // radiusKm of 2.
                if (fenceType == 1) {
                    //圆心跟随中心移动
                    LatLng newCenter = aMap.getCameraPosition().target;
                    if (fenceCircle != null) {
                        fenceCircle.remove();
                    }
                    fenceCircle = aMap.addCircle(new CircleOptions()
                            .center(newCenter)
                            .setStrokeDottedLineType(1)
                            .radius(2000)
                            .fillColor(ContextCompat.getColor(FenceDetailActivity.this, R.color.color_fence))
                            .strokeColor(ContextCompat.getColor(FenceDetailActivity.this, R.color.color_marker))
                            .strokeWidth(3));
                }
            }
        });
        // While the camera moves the circle is removed. When movement stops it is redrawn at the
        // new target with the current radiusKm, so the fence always follows the map center.
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                //移除之前画的圆
                if (fenceCircle != null) {
                    fenceCircle.remove();
                }
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                if (fenceCircle != null) {
                    fenceCircle.remove();
                }
                fenceCircle = aMap.addCircle(new CircleOptions()
                        .center(cameraPosition.target)
                        .setStrokeDottedLineType(1)
                        .radius(radiusKm * 1000)
                        .fillColor(ContextCompat.getColor(FenceDetailActivity.this, R.color.color_fence))
                        .strokeColor(ContextCompat.getColor(FenceDetailActivity.this, R.color.color_marker))
                        .strokeWidth(3));
            }
        });
    }

    private void initFenceViews() {
        // Read first, because initMap's listeners, bindListeners and the loadFence check all
        // branch on it. The value is -1 when the extra is missing.
        fenceType = getIntent().getIntExtra("type", -1);
        titleView.setText("电子围栏");
        titleView.setVisibility(View.VISIBLE);
        // Tapping the title closes the screen, just like the back view.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        menuView.setText("确认");
        menuView.setVisibility(View.VISIBLE);
        level1Text = findViewById(R.id.level1_tv);
        level2Text = findViewById(R.id.level2_tv);
        level3Text = findViewById(R.id.level3_tv);
        level4Text = findViewById(R.id.level4_tv);

        sizeSeekBar = findViewById(R.id.size_seekbar);
        sizeSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (fenceCircle != null) {
                    fenceCircle.remove();
                }
                // progressFloat is taken as kilometers. For example, 1.5 becomes a 1500 m circle
                // redrawn at the current camera target.
                radiusKm = seekParams.progressFloat;
                fenceCircle = aMap.addCircle(new CircleOptions()
                        .center(aMap.getCameraPosition().target)
                        .setStrokeDottedLineType(1)
                        .radius(radiusKm * 1000)
                        .fillColor(ContextCompat.getColor(FenceDetailActivity.this, R.color.color_fence))
                        .strokeColor(ContextCompat.getColor(FenceDetailActivity.this, R.color.color_marker))
                        .strokeWidth(3));
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });

        // initMap must run before loadFence, which animates the camera and adds a circle through
        // aMap.
        initMap();
        bindListeners();

        if (fenceType == 2) {
            loadFence();
        }
    }

    /**
     * The stored radius is in meters and is divided by 1000 for the seek bar, so 3000 shows as
     * 3.0. The stored lat/lng go through CoordTransform.convertFromGps before the camera moves
     * there.
     */
    private void loadFence() {
        String json = getIntent().getStringExtra("fence");
        // An empty extra skips loading and leaves the map at its default view.
        if (!json.equals("")) {
            Fence fence = JSONObject.parseObject(json, Fence.class);
            float fenceKm = fence.getRadius() / 1000.0F;
            sizeSeekBar.setProgress(fenceKm);
            LatLng center = new LatLng(fence.getLat(), fence.getLng());
            LatLng realCenter = CoordTransform.convertFromGps(this, center);
            animateCameraTo(CameraUpdateFactory.newCameraPosition(new CameraPosition(realCenter, 13, 0, 0)),this);
            if (fenceCircle != null) {
                fenceCircle.remove();
            }
            fenceCircle = aMap.addCircle(new CircleOptions()
                    .center(realCenter)
                    .setStrokeDottedLineType(1)
                    .radius(fence.getRadius())
                    .fillColor(ContextCompat.getColor(this, R.color.color_fence))
                    .strokeColor(ContextCompat.getColor(this, R.color.color_marker))
                    .strokeWidth(3));
        }
    }

    private void bindListeners() {
        level1Text.setOnClickListener(this);
        level2Text.setOnClickListener(this);
        level3Text.setOnClickListener(this);
        level4Text.setOnClickListener(this);
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any type other than 1 or 2 makes the confirm button do nothing.
                if (fenceType == 1) {
                    createFence();
                } else if (fenceType == 2) {
                    updateFence();
                }
            }
        });
    }

    /**
     * Guarded by the null check, so the marker is created only on the first map load.
     */
    private void addCenterMarker() {
        if (centerMarker == null) {
            centerMarker = aMap.addMarker(new MarkerOptions()
                    .zIndex(2)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_fence_location)));
            // Anchor 0.5/0.5 puts the icon's center on the fence center rather than its bottom
            // edge.
            centerMarker.setAnchor(0.5f, 0.5f);
            centerLatLng = aMap.getCameraPosition().target;
            Projection projection = aMap.getProjection();
            Point markerPoint = projection.toScreenLocation(centerLatLng);
            // Pins the marker to the screen pixel of the map center, so it stays in the middle of
            // the view while the map pans underneath it.
            centerMarker.setPositionByPixels(markerPoint.x, markerPoint.y);
            centerMarker.setClickable(false);
        }
    }

    /**
     * Sends the same parameters as createFence but with PUT. On status 200 it closes the screen
     * without a toast.
     */
    private void updateFence() {
        final int bikeID = getIntent().getIntExtra("bike_id", -1);
        // -1 is the default when the intent has no "bike_id". In that case no request is sent.
        if (bikeID == -1) {
            ToastUtils.showToast(FenceDetailActivity.this, "失败");
        } else {
            NetworkUtils.showNetworkDialog(FenceDetailActivity.this);
            showDialog(getString(R.string.dialog_create));

            // The camera target is passed through gcjToWgs84 before sending. Its a() value is sent
            // as "lng" and its b() value as "lat".
            com.amap.api.services.core.a lngLat = CoordTransform.gcjToWgs84(aMap.getCameraPosition().target.latitude, aMap.getCameraPosition().target.longitude);
            Map<String,Object> params = new HashMap<>();
            params.put("bike_id",bikeID);
            params.put("fence_type",3);
            params.put("lng",lngLat.a());
            params.put("lat",lngLat.b());
            // Sent as a float number of meters, for example 2.0 km becomes 2000.0.
            params.put("radius",radiusKm*1000);

            HttpClient.put()
                    .url("https://api.bikeservice.example/v1/fence")
                    .params(params)
                    .build()
                    .execute(new ResponseCallback() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String body = response.getResult().toString();
                            try {
                                org.json.JSONObject resultObject = new org.json.JSONObject(body);
                                int status = resultObject.getInt("status");
                                if (status == 200) {
                                    finish();
                                } else {
                                    NotificationHandler.handleServerMessage(FenceDetailActivity.this, body);
                                }
                            } catch (Exception e) {
                                ToastUtils.showToast(FenceDetailActivity.this, "修改失败");
                                e.printStackTrace();
                            }
                            // Runs after the 200 branch, the non-200 branch and the catch block
                            // alike, so the dialog is dismissed on every successful network reply.
                            dismissDialog();
                        }

                        @Override
                        public void onFailure(NetResponse response) {
                            ToastUtils.showToast(FenceDetailActivity.this, getString(R.string.error_msg));
                            dismissDialog();
                        }
                    });
        }
    }

    /**
     * POST counterpart of updateFence. It shows a success toast before finishing.
     */
    private void createFence() {
        final int bikeID = getIntent().getIntExtra("bike_id", -1);
        if (bikeID == -1) {
            ToastUtils.showToast(FenceDetailActivity.this, "创建失败");
        } else {
            NetworkUtils.showNetworkDialog(FenceDetailActivity.this);
            showDialog(getString(R.string.dialog_create));

            com.amap.api.services.core.a lngLat = CoordTransform.gcjToWgs84(aMap.getCameraPosition().target.latitude, aMap.getCameraPosition().target.longitude);
            Map<String,Object> params = new HashMap<>();
            params.put("bike_id",bikeID);
            params.put("fence_type",3);
            params.put("lng",lngLat.a());
            params.put("lat",lngLat.b());
            params.put("radius",radiusKm*1000);

            HttpClient.post()
                    .url("https://api.bikeservice.example/v1/fence")
                    .params(params)
                    .build()
                    .execute(new ResponseCallback() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String body = response.getResult().toString();
                            try {
                                org.json.JSONObject resultObject = new org.json.JSONObject(body);
                                int status = resultObject.getInt("status");
                                if (status == 200) {
                                    ToastUtils.showToast(FenceDetailActivity.this, "创建成功");
                                    finish();
                                } else {
                                    NotificationHandler.handleServerMessage(FenceDetailActivity.this, body);
                                }
                            } catch (Exception e) {
                                ToastUtils.showToast(FenceDetailActivity.this, "创建失败");
                                e.printStackTrace();
                            }
                            dismissDialog();
                        }

                        @Override
                        public void onFailure(NetResponse response) {
                            ToastUtils.showToast(FenceDetailActivity.this, getString(R.string.error_msg));
                            dismissDialog();
                        }
                    });
        }
    }

    /**
     * Required by AMap.CancelableCallback for the camera animations started through
     * animateCameraTo. No follow-up is needed when an animation ends.
     */
    @Override
    public void onFinish() {

    }

    @Override
    public void onCancel() {

    }

    /**
     * Each level button sets a fixed zoom and highlights itself. The fourth button uses the
     * bottom-shaped drawables so the control's last corner keeps its shape.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.level1_tv:
                zoomLevel = 5;
                level1Text.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle_on));
                level2Text.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle));
                level3Text.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle));
                level4Text.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_bottom));
                break;
            case R.id.level2_tv:
                zoomLevel = 10;
                level1Text.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle));
                level2Text.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle_on));
                level3Text.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle));
                level4Text.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_bottom));
                break;
            case R.id.level3_tv:
                zoomLevel = 13;
                level1Text.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle));
                level2Text.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle));
                level3Text.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle_on));
                level4Text.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_bottom));
                break;
            case R.id.level4_tv:
                zoomLevel = 17;
                level1Text.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle));
                level2Text.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle));
                level3Text.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_middle));
                level4Text.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_bottom_on));
                break;
        }

        // Runs even for an unmatched id, in which case it re-applies the previous zoomLevel. The
        // camera jumps without animation.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fence_detail);

        mapView = findViewById(R.id.fence_map);
        // Must be forwarded before initFenceViews, which calls getMap and draws on the map.
        mapView.onCreate(savedInstanceState);

        initViews();
        initFenceViews();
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
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        mapView.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onMyLocationChange(Location location) {
        // A null location is ignored and firstLocationPending stays set, so the next valid fix can
        // still center the camera.
        if (location != null) {
            // The fix's latitude and longitude are used directly as the camera target.
            LatLng gpsLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Only center on the first fix while creating a new fence
            if (firstLocationPending && fenceType == 1) {
                if (aMap != null) {
                    animateCameraTo(CameraUpdateFactory.newCameraPosition(new CameraPosition(gpsLatLng, 13, 0, 0)), this);
                }
                firstLocationPending = false;
            }
        }
    }
}
