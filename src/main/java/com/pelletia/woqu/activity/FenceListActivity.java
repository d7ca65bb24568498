/*
 * Shows the electronic fence of one bike on a map and lets the user create, edit or delete it. On
 * start and on every resume, loadFence reads "bike_id" from the launching intent, fetches that
 * bike's fence and keeps both the parsed Fence and its raw JSON. drawFence then puts a marker and
 * a circle on the map, and the screen switches between a fence panel and an empty image. The title
 * menu opens the fence detail screen to create a fence, the update text opens it with the stored
 * JSON to edit, and the delete text sends a delete request and resets the screen to its empty
 * state.
 */
package com.pelletia.woqu.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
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
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.pelletia.woqu.R;
import com.pelletia.woqu.push.ActivityNavigator;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;
import com.pelletia.woqu.model.Fence;
import com.pelletia.woqu.util.CoordTransform;
import com.pelletia.woqu.util.NetworkUtils;
import com.pelletia.woqu.util.NotificationHandler;
import com.pelletia.woqu.util.ToastUtils;
import com.pelletia.woqu.view.SwipyRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 电子围栏修改
 */
public class FenceListActivity extends BaseTitleActivity implements View.OnClickListener, AMap.CancelableCallback {
    private MapView mapView = null;
    private AMap aMap = null;

    private SwipyRefreshLayout refreshLayout;
    private RecyclerView fenceList;
    private LinearLayout fenceLayout;
    private ImageView noImage;
    private TextView updateText, deleteText;

    private int pageNo = 1;
    private int pageSize = 10;
    private List<Fence> fences = new ArrayList<>();
    private boolean firstLoad = true;
    private int bikeId = -1;

    private Marker fenceMarker;
    private Circle fenceCircle;

    private Fence fence;
    private JSONObject fenceJson;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fence_new);
        mapView = this.findViewById(R.id.fence_map);
        // The map view needs the saved state here, and every lifecycle callback below is forwarded
        // to it so the map follows the activity's own lifecycle.
        mapView.onCreate(savedInstanceState);
        super.initViews();
        initFenceViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Runs on every resume, not only at creation, so the fence shown is refetched after the
        // user returns from the detail screen.
        loadFence();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    private void initFenceViews() {
        titleView.setText("电子围栏");
        menuView.setText("新建");
        menuView.setVisibility(View.VISIBLE);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        refreshLayout = findViewById(R.id.swipeLayout);
        fenceList = findViewById(R.id.fence_rv);
        fenceLayout = findViewById(R.id.layout_fence);
        noImage = findViewById(R.id.no_img);
        updateText = findViewById(R.id.updata_tv);
        deleteText = findViewById(R.id.delete_tv);
        // Both the fence panel and the empty image start hidden; the first server response decides
        // which one appears.
        fenceLayout.setVisibility(View.GONE);
        noImage.setVisibility(View.GONE);
        deleteText.setOnClickListener(this);
        updateText.setOnClickListener(this);
        menuView.setOnClickListener(this);
        initMap();
        loadFence();
    }

    /**
     * 初始化AMap对象
     */
    private void initMap() {
        // Reuses the map object if it already exists, so calling this again does not replace an
        // existing map reference.
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        //取消放大缩小按钮
        aMap.getUiSettings().setZoomControlsEnabled(false);
    }


    /**
     * 加载电子围栏
     */
    private void loadFence() {
        // Removes the previous circle before refetching so a reload does not leave a stale circle
        // on the map if the new response draws none.
        if (fenceCircle != null) {
            fenceCircle.remove();
        }
        // Read again on every call; the default of -1 means no bike was passed, and then no
        // request is made and both views stay hidden.
        bikeId = getIntent().getIntExtra("bike_id", -1);
        if (bikeId != -1) {
            NetworkUtils.showNetworkDialog(this);
            showDialog(getString(R.string.dialog_search));
            HttpClient.get().url("https://api.bikeshare.example/v1/fence?bike_id=" + bikeId)
                    .build()
                    .execute(new ResponseCallback() {
                        @Override
                        public void onSuccess(NetResponse result) {
                            String response = result.getResult().toString();
                            try {
                                // Fields are read from a fresh JSONObject each time; "amount" of 0
                                // means the bike has no fence, which shows the empty image and the
                                // "新建" menu.
                                if (new JSONObject(response).getInt("status") == 200) {
                                    if (new JSONObject(response).getInt("amount") != 0) {
                                        // The raw JSON is kept in fenceJson because the update
                                        // action passes it on as a string, while the parsed Fence
                                        // drives drawing and deletion.
                                        fenceJson = new JSONObject(response).getJSONObject("fence");
                                        fence = com.alibaba.fastjson.JSONObject.parseObject(fenceJson.toString(), Fence.class);
                                        drawFence();
                                        noImage.setVisibility(View.GONE);
                                        fenceLayout.setVisibility(View.VISIBLE);
                                        menuView.setVisibility(View.GONE);
                                    } else {
                                        noImage.setVisibility(View.VISIBLE);
                                        fenceLayout.setVisibility(View.GONE);
                                        menuView.setVisibility(View.VISIBLE);
                                        menuView.setText("新建");
                                    }
                                } else {
                                    // Any status other than 200 is handed to the shared server
                                    // message handler instead of changing the views.
                                    NotificationHandler.handleServerMessage(FenceListActivity.this, response);
                                }
                            } catch (Exception e) {
                                // A parse failure is only logged; the loading dialog is still
                                // dismissed on the next line.
                                e.printStackTrace();
                            }
                            dismissDialog();
                        }

                        @Override
                        public void onFailure(NetResponse error) {
                            ToastUtils.showToastById(FenceListActivity.this, R.string.error_msg);
                            dismissDialog();
                        }
                    });
        }
    }

    private void drawFence() {
        // Clearing the whole map first means a redraw never stacks a second marker or circle on
        // top of the old ones.
        aMap.clear();
        LatLng gpsLatLng = new LatLng(fence.getLat(), fence.getLng());
        // The stored lat/lng are passed through CoordTransform.convertFromGps, and the marker,
        // circle and camera all use the converted point.
        LatLng mapLatLng = CoordTransform.convertFromGps(FenceListActivity.this, gpsLatLng);
        //绘制电子围栏
        if (fence.getFence_type() == 3) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(mapLatLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_fence_location)))
                    .anchor(0.5f, 0.5f)
                    .draggable(false)
                    .setFlat(true);
            fenceMarker = aMap.addMarker(markerOptions);
            //绘制电子围栏
            fenceCircle = aMap.addCircle(
                    new CircleOptions().center(mapLatLng)
                            .setStrokeDottedLineType(1)
                            .radius(fence.getRadius())
                            .fillColor(ContextCompat.getColor(this, R.color.color_fence))
                            .strokeColor(ContextCompat.getColor(this, R.color.color_marker))
                            .strokeWidth(3)
            );
            // Centres on the fence at zoom 13 with tilt 0 and bearing 0, animated by moveCamera
            // over 600 ms with this activity as the callback.
            moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mapLatLng, 13, 0, 0)), this);
        }
    }

    private void deleteFence() {
        // An id of 0 is rejected locally with a failure toast and no request is sent.
        if (fence.getId() == 0) {
            ToastUtils.showToast(this, "删除失败");
        } else {
            NetworkUtils.showNetworkDialog(this);
            showDialog(getString(R.string.dialog_delete));
            Map param = new HashMap<>();
            param.put("fence_id", fence.getId());
            HttpClient.delete().url("https://api.bikeshare.example/v1/fence")
                    .params(param)
                    .build().execute(new ResponseCallback() {
                @Override
                public void onSuccess(NetResponse result) {
                    String response = result.getResult().toString();
                    try {
                        if (new JSONObject(response).getInt("status") == 200) {
                            // After a successful delete the map is emptied and the screen returns
                            // to the no-fence state, with the "新建" menu shown again.
                            aMap.clear();
                            noImage.setVisibility(View.VISIBLE);
                            fenceLayout.setVisibility(View.GONE);
                            menuView.setVisibility(View.VISIBLE);
                            menuView.setText("新建");

                        } else {
                            NotificationHandler.handleServerMessage(FenceListActivity.this, response);
                        }
                    } catch (Exception e) {
                        // Unlike loadFence, a parse error here also shows a failure toast.
                        ToastUtils.showToast(FenceListActivity.this, "删除失败");
                        e.printStackTrace();
                    }
                    dismissDialog();
                }

                @Override
                public void onFailure(NetResponse error) {
                    ToastUtils.showToastById(FenceListActivity.this, R.string.error_msg);
                    dismissDialog();
                }
            });
        }
    }

    /**
     * Called by the map when a camera animation started through moveCamera completes; it does
     * nothing.
     */
    @Override
    public void onFinish() {

    }

    /**
     * Called by the map when a camera animation is interrupted; it does nothing.
     */
    @Override
    public void onCancel() {
    }

    /**
     * Every camera move animates over a fixed 600 ms and reports completion or cancellation to the
     * given callback.
     */
    private void moveCamera(CameraUpdate update, AMap.CancelableCallback callback) {
        aMap.animateCamera(update, 600, callback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_menu:
                // The menu opens the detail screen with mode 1 and an empty JSON string; the
                // update action below uses mode 2 and passes the current fence JSON.
                ActivityNavigator.openFenceDetail(this, bikeId, 1, "");
                break;
            case R.id.updata_tv:
                // Relies on fenceJson having been set by loadFence; the update text sits inside
                // fenceLayout, which is only made visible after a fence was parsed.
                ActivityNavigator.openFenceDetail(this, bikeId, 2, fenceJson.toString());
                break;
            case R.id.delete_tv:
                deleteFence();
                break;
        }
    }
}
