/*
 * Runs the main bike screen: a map fragment that shows the selected bike's position, voltage,
 * speed and mileage, and lets the user unlock, lock, ring, switch key mode, start or stop a ride
 * and get a route to the bike. Each command has two paths. When HomeActivity reports the device
 * connected with notifications on, the command goes out as a CRC-checked, AES-encrypted Bluetooth
 * frame. Otherwise it goes out as an HTTP action, and refreshBike then polls the server until the
 * bike's state matches the request. Incoming Bluetooth data enters at handleHomeResponse, is split
 * into packets and is dispatched by type to the lock, location and key-mode handlers, which update
 * shared fields such as isLocked, keyMode, voltage and bikeLatLng. Timers post numbered messages
 * to uiHandler so that the 30-second server refresh and the key-mode resend loop run on the main
 * thread. bindViews, called from onViewCreated, must run before any handler touches the widgets.
 */
package com.pelletia.woqu.device;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import anet.channel.util.StringUtils;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.services.d.d;
import com.amap.api.services.d.g;
import com.amap.api.services.i.t;
import com.amap.api.services.i.y;
import com.amap.api.services.i.z;
import com.inuker.bluetooth.library.a.d.i;
import com.pelletia.woqu.R;
import com.pelletia.woqu.adapter.DeviceAdapter;
import com.pelletia.woqu.adapter.FragmentListPagerAdapter;
import com.pelletia.woqu.activity.HomeActivity;
import com.pelletia.woqu.overlay.RouteOverlay;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.preferences.AppPreferences;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;
import com.pelletia.woqu.model.Bike;
import com.pelletia.woqu.model.KeyMode;
import com.pelletia.woqu.model.RideInfo;
import com.pelletia.woqu.model.UmengAlarm;
import com.pelletia.woqu.push.ActivityNavigator;
import com.pelletia.woqu.push.BluetoothClientHolder;
import com.pelletia.woqu.util.AesUtils;
import com.pelletia.woqu.util.ByteUtils;
import com.pelletia.woqu.util.CoordTransform;
import com.pelletia.woqu.util.DensityUtils;
import com.pelletia.woqu.util.LocationUtils;
import com.pelletia.woqu.util.Logger;
import com.pelletia.woqu.util.NotificationHandler;
import com.pelletia.woqu.util.NetworkUtils;
import com.pelletia.woqu.util.ToastUtils;
import com.pelletia.woqu.view.ChildViewPager;
import com.pelletia.woqu.view.LoadingDialog;
import com.pelletia.woqu.view.RecyclerItemClickListener;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

import zhy.com.highlight.b.e;

/**
 * Acts as its own listener for the orientation sensor, view clicks, camera animation completion
 * and phone location changes. It also implements the two callback interfaces whose a(...)
 * overloads appear near the end; those answer the queries submitted through routeSearch and
 * geocodeSearch.
 */
public class DeviceFragment extends SupportMapFragment
        implements SensorEventListener, View.OnClickListener, AMap.CancelableCallback, AMap.OnMyLocationChangeListener, d.a, t.d {

    /**
     * Tag compared with equals in postLockState to choose the request body that carries is_lock
     * together with bike_id.
     */
    private static String KEY_LOCK = "";

    /**
     * Tag that makes postLockState send the buffered rideInfoList. recordRideSample passes it once
     * more than five samples are waiting.
     */
    private static String KEY_RIDE_INFO = "";

    /**
     * Tag that makes postLockState report keyMode as control_mode. handleKeyStatus passes it
     * whenever a key-status packet changes the mode.
     */
    private static String KEY_CONTROL_MODE = "";
    /**
     * Successive bike positions taken from location packets; each new point adds its straight-line
     * distance from the previous point to mileage. The list is replaced with an empty one when
     * another bike is picked, so no distance is counted across two bikes.
     */
    private List<LatLng> trackPoints = new ArrayList<>();

    /**
     * Raw voltage, from the server or from the last key-status packet. updateInfoText shows it as
     * is below 100 and divided by 100 otherwise, so 4850 becomes 48.5 before formatting.
     */
    private double voltage = 0;
    public Activity activity;
    /**
     * Timer behind the 30-second server refresh. stopQueryTimer cancels it and sets it to null so
     * that startQueryTimer builds a fresh one, because a cancelled java.util.Timer cannot schedule
     * again.
     */
    Timer queryTimer;
    TimerTask queryTimerTask;
    /**
     * Timer for the 2-second key-mode resend loop, managed the same way by startLockPoll and
     * stopLockPoll.
     */
    Timer lockTimer;
    TimerTask lockTimerTask;
    private View rootView;
    /**
     * Loading dialog shared by showDialog and dismissDialog. Null means no dialog is showing; a
     * non-null dialog is shown again rather than a second one being created.
     */
    private Dialog progressDialog = null;
    /**
     * Running flags for the two polling timers; the start methods check them so each task is
     * scheduled only once, and the stop methods clear them.
     */
    private boolean lockPollActive;
    private boolean queryActive;
    private boolean commandPending;
    /**
     * Optional receiver of trip distance; handleLocationHex calls it only when it is non-null.
     */
    private DistanceListener distanceListener;
    private List<Bike> bikes = new ArrayList<>();
    private MapView mapView = null;
    private AMap aMap = null;
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    private SensorManager sensorManager;
    private Sensor compassSensor;
    private Marker compassMarker;
    private Marker bikeMarker;
    private Polyline routePolyline;
    /**
     * Both positions start at 0,0. Throughout this class a zero latitude or longitude means there
     * is no fix yet, not a real coordinate.
     */
    private LatLng myLatLng = new LatLng(0, 0);
    private LatLng bikeLatLng = new LatLng(0, 0);
    /**
     * Time of the latest phone fix, written in onMyLocationChange.
     */
    private long lastLocationTs = 0;
    /**
     * Debounce timestamps. unlockBike (lastGoTs), beepBike, toggleKeyMode and lockBike
     * (lastSpareTs) ignore taps that come within 500 ms of the last one. sendLockPacket
     * (lastLockTs), sendUnlockPacket (lastBtTs) and sendSecureFrame (lastPacketTs) drop any frame
     * sent within 2 s of the previous one.
     */
    private long lastGoTs = 0;
    private long lastBeepTs = 0;
    private long lastModeTs = 0;
    private long lastSpareTs = 0;
    private long lastLockTs = 0;
    private long lastBtTs = 0;
    private long lastPacketTs = 0;
    /**
     * Local lock state, true until told otherwise. Lock-status packets and server refreshes update
     * it. The key button switches mode only while it is true, and ride samples are recorded only
     * while it is false.
     */
    private boolean isLocked = true;
    /**
     * Retry budgets. lockRetries and modeRetries count refreshBike re-polls, up to five each, and
     * sendAction resets them. retries counts Bluetooth resends, up to three, and is reset at the
     * start of every lock, unlock or mode command.
     */
    private int lockRetries = 0;
    private int modeRetries = 0;
    private int retries = 0;
    /**
     * True until the first phone fix has centred the camera.
     */
    private boolean firstFix = true;
    /**
     * Control mode. At 0 the go and lock buttons act. handleKeyStatus sets 1, 2 or 3 from packets,
     * and a server refresh replaces it with control_mode. Any nonzero value switches the key, go
     * and lock icons to their key variants.
     */
    private int keyMode = 0;
    /**
     * Time of the last lock, unlock, go or ring tap; it starts at construction time.
     */
    private long lastUserActionTs = System.currentTimeMillis();
    private long lastSensorTs = 0;
    /**
     * Last applied compass heading in degrees, kept between -180 and 180 by onSensorChanged.
     */
    private float compassAngle;
    private RouteOverlay routeOverlay;
    /**
     * Minimum gap in milliseconds between applied compass updates.
     */
    private final int refreshIntervalMs = 100;
    private LinearLayout titleLayout;
    private TextView titleTv;
    private ImageView nameImg;
    private ImageView scanImg;
    private ImageView addImg;
    private ImageView goImg;
    private ImageView lockImg;
    private ImageView goStopImg;
    private ImageView mainStopImg;
    private RelativeLayout mainLayout;
    private RelativeLayout goLayout;
    private TextView bleStatusTv;
    private ChildViewPager viewPager;
    private RelativeLayout deviceLayout;
    private DeviceAdapter bikeListAdapter;
    private PopupWindow popupWindow;
    private List<Fragment> fragments;
    private FragmentListPagerAdapter pagerAdapter;
    private zhy.com.highlight.a_2 guideHighlight;
    private TextView bikeLocationTv;
    private Button bikeBtn;
    private Button ringBtn;
    private Button bikesBtn;
    private LinearLayout locationLayout;
    private LinearLayout bikeInfoGoLayout;
    private LinearLayout bikeInfoMainLayout;
    private TextView voltageTv;
    private TextView mainVoltageTv;
    private TextView timeTv;
    private TextView speedTv;
    private TextView distanceTv;
    private TextView totalTv;
    private TextView mainTotalTv;
    /**
     * Bike speed, decoded from location packets or taken from the server. It is shown whenever the
     * phone's speed is not the source.
     */
    private float speed = 0;
    /**
     * Phone speed from the latest fix. updateInfoText shows it instead of speed while Bluetooth is
     * connected and location and network are both on.
     */
    private float gpsSpeed = 0;
    /**
     * Trip distance in metres. unlockBike and toggleKeyMode reset it to 0, a server refresh loads
     * it, and location packets add to it through trackPoints.
     */
    private double mileage;
    private int totalMileage;
    private TextView dataTv;
    /**
     * Whether the ride data rows replace the location row; applyDataPanelState draws whichever is
     * chosen.
     */
    private boolean dataExpanded;
    private Button navigationBtn;
    /**
     * When true, position updates request a route from the phone to the bike instead of placing a
     * plain bike marker.
     */
    private boolean navigating;
    /**
     * Whether a ride is in progress. It decides whether the stop buttons ask for a stop or a
     * start, and which icon they show.
     */
    private boolean bikeRunning = false;
    /**
     * Set by the ready and scan callbacks from HomeActivity. It decides whether commands and
     * positions come over Bluetooth or from the server.
     */
    private boolean bleConnected = false;
    private ImageView goLoadingImage;
    private ImageView lockLoadingImage;
    private ImageView goStopLoadingImage;
    private ImageView mainStopLoadingImage;
    private ImageView keyImg;
    private d geocodeSearch;
    /**
     * Set by handleLockStatus once the device reports the new lock state; the resend loops in
     * unlockBike and lockBike stop when their flag becomes true.
     */
    private boolean unlockAcked;
    private boolean lockAcked;
    /**
     * Set by handleKeyStatus when the mode changes; message 6 in uiHandler stops resending once it
     * is true.
     */
    private boolean modeChanged;
    /**
     * Hex command that the key-mode poll resends. toggleKeyMode assigns it before it starts the
     * poll.
     */
    private String pendingKeyAction;
    /**
     * Ride samples waiting to be sent. recordRideSample posts the list and replaces it once it
     * holds more than five.
     */
    private List<RideInfo> rideInfoList = new ArrayList<>();
    private long lastRideSampleTs = 0;

    private Bike currentBike;
    private Animation loadingAnimation;

    /**
     * Creates the fragment with an empty argument bundle; nothing in this class reads arguments.
     */
    public static DeviceFragment newInstance() {
        Bundle args = new Bundle();
        DeviceFragment fragment = new DeviceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every camera move in this class animates over 600 ms and reports to the given callback.
     * Callers pass this fragment, whose onFinish and onCancel do nothing.
     */
    private void animateCamera(CameraUpdate cameraUpdate, AMap.CancelableCallback callback) {
        aMap.animateCamera(cameraUpdate, 600, callback);
    }

    /**
     * Sends a PUT with bike_id plus the field chosen by content: is_lock, the buffered ride
     * samples, or control_mode. A successful response is parsed for its status, and nothing else
     * changes. A failure shows the generic error toast. currentBike must be non-null, because its
     * id is read first.
     */
    private void postLockState(String content, boolean locked) {
        int bike_id = currentBike.getBike_id();
        Map<String, Object> params = new HashMap<>();
        if (content.equals(KEY_LOCK)) {
            params = new HashMap<>();
            params.put("bike_id", bike_id);
            params.put("is_lock", locked);
        } else if (content.equals(KEY_RIDE_INFO)) {
            params = new HashMap<>();
            params.put("bike_id", bike_id);
            params.put("ride_info_list", rideInfoList);
        } else if (content.equals(KEY_CONTROL_MODE)) {
            params.put("bike_id", bike_id);
            params.put("control_mode", keyMode);
        }
        HttpClient.put().url("").params(params).build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(NetResponse response) {
                String result = response.getResult().toString();
                try {
                    new org.json.JSONObject(result).getInt("status");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(NetResponse response) {
                ToastUtils.showToastById(activity, R.string.error_msg);
            }
        });
    }

    /**
     * Each packet's head starts with a four-character type, followed by its data. Type 0001 goes
     * to handleLockStatus and 2024 goes to handleLocationHex. Any type starting with 28 goes to
     * handleKeyStatus and also updates the voltage. Other types only refresh the labels.
     */
    private void handlePackets(List<Packet> packetList) {
        for (Packet tempPacket : packetList) {
            String packet = tempPacket.getHead();
            Logger.logDebug("showInfo:" + packet);
            String type = packet.substring(0, 4);
            String content = packet.substring(4);
            if (type.equals("0001")) {
                handleLockStatus(content);
            } else if (type.equals("2024")) {
                handleLocationHex(content);
            } else if (type.substring(0, 2).equals("28")) {
                handleKeyStatus(content);
                // Content bytes 6 and 7 form a little-endian value. Swapping the two hex pairs
                // gives big-endian hex for setVoltageHex: E803 at content characters 12 to 16
                // becomes 03E8, which is 1000.
                String value = content.substring(14, 16) + content.substring(12, 14);
                setVoltageHex(value);
            }
            // Runs after every packet, so the labels show each update as soon as it is parsed.
            updateInfoText();
        }
    }

    /**
     * Shows the idle panel for a locked bike and the riding panel for an unlocked one. When
     * bikeState is true it also syncs the ride buttons from ride_id: 0 means no ride, so the
     * proceed icon appears; anything else shows pause.
     */
    private void updateBikeState(boolean bikeState) {
        if (currentBike.is_lock()) {
            showMainPanel();
        } else {
            showGoPanel();
        }
        // Lock-status packets pass false, so they switch panels without touching the ride state.
        // Server refreshes pass true.
        if (bikeState) {
            if (currentBike.getRide_id() == 0) {
                bikeRunning = false;
                mainStopImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.selector_proceed));
                goStopImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.selector_proceed));
            } else {
                bikeRunning = true;
                mainStopImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.selector_pause));
                goStopImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.selector_pause));
            }
        }
    }

    /**
     * Needs both the phone and the bike positions to be non-zero. It builds a query from the phone
     * position (first) to the bike position (second) and submits it to routeSearch; the answer
     * arrives in the a(z, int) callback, which draws it with RouteOverlay.
     */
    private void startNavigationRoute() {
        if (myLatLng.latitude != 0 && myLatLng.longitude != 0 && bikeLatLng.latitude != 0 && bikeLatLng.longitude != 0) {
            t.c fromAndTo = new t.c(new com.amap.api.services.core.a(myLatLng.latitude, myLatLng.longitude), new com.amap.api.services.core.a(bikeLatLng.latitude, bikeLatLng.longitude));
            t.f routeQuery = new t.f(fromAndTo, 3);
            routeSearch.a(routeQuery);
        } else {
            ToastUtils.showToast(activity, "起始点定位有误");
        }
    }

    /**
     * Created in initMap with this fragment as its callback; startNavigationRoute submits queries
     * to it.
     */
    private t routeSearch;

    /**
     * Posts bike_id to end the ride. On status 200 it marks the ride stopped and shows the proceed
     * icon on both ride buttons. Any other status closes the dialog and hands the body to
     * NotificationHandler. A parse error or a failed request closes the dialog and shows a toast.
     */
    private void requestStopRide() {
        final int bike_id = currentBike.getBike_id();
        // A bike_id of -1 means no bike is selected, so no request is sent.
        if (bike_id != -1) {
            NetworkUtils.checkNetwork(activity);
            Map<String, Object> params = new HashMap<>();
            params.put("bike_id", bike_id);
            HttpClient.post().url("").params(params).build().execute(new ResponseCallback() {
                @Override
                public void onSuccess(NetResponse response) {
                    String result = response.getResult().toString();
                    try {
                        org.json.JSONObject jsonObject = new org.json.JSONObject(result);
                        int status = jsonObject.getInt("status");
                        // Only status 200 changes bikeRunning; every other outcome leaves the ride
                        // state and icons as they were.
                        if (status == 200) {
                            Logger.logWarn("");
                            bikeRunning = false;
                            mainStopImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.selector_proceed));
                            goStopImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.selector_proceed));
                        } else {
                            dismissDialog();
                            NotificationHandler.handleServerMessage(activity, result);
                        }
                    } catch (Exception e) {
                        ToastUtils.showToast(activity, "");
                        e.printStackTrace();
                        dismissDialog();
                    }
                }

                @Override
                public void onFailure(NetResponse response) {
                    ToastUtils.showToastById(activity, R.string.error_msg);
                    dismissDialog();
                }
            });
        }
    }

    /**
     * Mirror of requestStopRide: it asks the server to start a ride and, on status 200, marks the
     * ride running and shows pause icons.
     */
    private void requestStartRide() {
        if (currentBike != null) {
            int bike_id = -1;
            // If reading the id throws, bike_id stays at -1 and the request is skipped.
            try {
                bike_id = currentBike.getBike_id();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bike_id != -1) {
                NetworkUtils.checkNetwork(activity);
                Map<String, Object> params = new HashMap<>();
                params.put("bike_id", bike_id);
                HttpClient.post().url("").params(params).build().execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(NetResponse response) {
                        String result = response.getResult().toString();
                        try {
                            org.json.JSONObject jsonObject = new org.json.JSONObject(result);
                            int status = jsonObject.getInt("status");
                            if (status == 200) {
                                Logger.logWarn("");
                                bikeRunning = true;
                                mainStopImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.selector_pause));
                                goStopImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.selector_pause));
                            } else {
                                dismissDialog();
                                NotificationHandler.handleServerMessage(activity, result);
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast(activity, "");
                            e.printStackTrace();
                            dismissDialog();
                        }
                    }

                    @Override
                    public void onFailure(NetResponse response) {
                        ToastUtils.showToastById(activity, R.string.error_msg);
                        dismissDialog();
                    }
                });
            }

        }
    }

    private UmengAlarm alarmInfo;

    /**
     * Makes the location row visible and opens the alarm record screen for the bike id held in
     * alarmInfo.
     */
    private void showAlarm() {
        locationLayout.setVisibility(View.VISIBLE);
        ActivityNavigator.openAlarmRecord(activity, alarmInfo.getBike_id());

    }

    /**
     * The data rows and the location row share the same space: expanding shows both data rows and
     * hides location, and collapsing does the reverse. The data button's background matches the
     * state.
     */
    private void applyDataPanelState() {
        if (dataExpanded) {
            dataTv.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_bike_data_on));
            bikeInfoGoLayout.setVisibility(View.VISIBLE);
            bikeInfoMainLayout.setVisibility(View.VISIBLE);
            locationLayout.setVisibility(View.GONE);
        } else {
            dataTv.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_bike_data));
            locationLayout.setVisibility(View.VISIBLE);
            bikeInfoGoLayout.setVisibility(View.GONE);
            bikeInfoMainLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Ride clock timer. While it is non-null it is running, so showGoPanel starts it only once;
     * onDestroyView cancels it.
     */
    private Timer clockTimer;

    /**
     * Builds and writes an encrypted Bluetooth frame. A CRC16 is appended to the command bytes.
     * The hex result is encrypted with the session key and iv held by HomeActivity and wrapped as
     * $...!. That ASCII text is then hex-encoded and turned back into bytes for the write. Calls
     * within 2 s of the previous one return without writing.
     */
    private void sendUnlockPacket() {
        if (System.currentTimeMillis() - lastBtTs < 2000) return;
        lastBtTs = System.currentTimeMillis();
        String key = ((HomeActivity) activity).getKey();
        String macAddress = ((HomeActivity) activity).getMacAddress();
        UUID serviceUUID = ((HomeActivity) activity).getServiceUuid();
        UUID writeUUID = ((HomeActivity) activity).getCharacteristicUuid();
        byte[] iv = ((HomeActivity) activity).iv;
        // The CRC covers the plain command before encryption, so the device can check the
        // decrypted command.
        String crcResult = StringUtils.bytesToHexString(ByteUtils.appendCrc16(AesUtils.hexToBytes("")));
        try {
            String hexStr = "$" + AesUtils.encryptHex(AesUtils.hexToBytes(key), crcResult, iv) + "!";
            hexStr = AesUtils.stringToHex(hexStr);
            final byte[] value = AesUtils.hexToBytes(hexStr);
            // commandCallback only logs a nonzero result. Success on the device side is seen
            // later, when a lock-status packet sets unlockAcked.
            BluetoothClientHolder.getClient().write(macAddress, serviceUUID, writeUUID, value, commandCallback);
            Log.w("", macAddress + "" + writeUUID + "/" + hexStr + "  crcResult：" + crcResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same frame construction as sendUnlockPacket for the lock command, with its own 2-second
     * window kept in lastLockTs.
     */
    private void sendLockPacket() {
        if (System.currentTimeMillis() - lastLockTs < 2000) return;
        lastLockTs = System.currentTimeMillis();
        String key = ((HomeActivity) activity).getKey();
        String macAddress = ((HomeActivity) activity).getMacAddress();
        UUID serviceUUID = ((HomeActivity) activity).getServiceUuid();
        UUID writeUUID = ((HomeActivity) activity).getCharacteristicUuid();
        byte[] iv = ((HomeActivity) activity).iv;
        String crcResult = StringUtils.bytesToHexString(ByteUtils.appendCrc16(AesUtils.hexToBytes("")));
        try {
            String hexStr = "$" + AesUtils.encryptHex(AesUtils.hexToBytes(key), crcResult, iv) + "!";
            hexStr = AesUtils.stringToHex(hexStr);
            final byte[] value = AesUtils.hexToBytes(hexStr);
            BluetoothClientHolder.getClient().write(macAddress, serviceUUID, writeUUID, value, commandCallback);
            Log.w("", hexStr + "  crcResult：" + crcResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ring command frame. It has no debounce of its own because beepBike already ignores taps
     * within 500 ms.
     */
    private void sendBeepPacket() {
        String key = ((HomeActivity) activity).getKey();
        String macAddress = ((HomeActivity) activity).getMacAddress();
        UUID serviceUUID = ((HomeActivity) activity).getServiceUuid();
        UUID writeUUID = ((HomeActivity) activity).getCharacteristicUuid();
        byte[] iv = ((HomeActivity) activity).iv;
        String crcResult = StringUtils.bytesToHexString(ByteUtils.appendCrc16(AesUtils.hexToBytes("")));
        try {
            String hexStr = "$" + AesUtils.encryptHex(AesUtils.hexToBytes(key), crcResult, iv) + "!";
            hexStr = AesUtils.stringToHex(hexStr);
            final byte[] value = AesUtils.hexToBytes(hexStr);
            BluetoothClientHolder.getClient().write(macAddress, serviceUUID, writeUUID, value, commandCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the ride-time label once per second from the stored ride start time. The Timer
     * runs on its own thread, so each tick moves to the UI thread with runOnUiThread before it
     * touches the view.
     */
    private void startClockTimer() {
        clockTimer = new Timer();
        TimerTask clockTimerTask = new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String timeString = getElapsedTime();
                        timeTv.setText(timeString);
                    }
                });
            }
        };
        // The first tick waits 2 s; after that the label updates on the fixed period.
        clockTimer.schedule(clockTimerTask, 2000, 1000);     //每隔1000ms执行一次
    }

    /**
     * Reads the whole bundled firmware asset into memory. If the asset cannot be opened or read it
     * returns an empty array, and the stream is not closed on that path.
     */
    private byte[] readOtaBinary() {
        AssetManager assetManager = activity.getResources().getAssets();
        byte[] binFile = new byte[0];
        InputStream in = null;
        try {
            in = assetManager.open("syx0802_otatest_output.bin");
            binFile = readAll(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return binFile;
    }

    /**
     * Tells the device an update is starting by sending the firmware size inside the command. The
     * loading dialog is shown; it closes itself after 5 s.
     */
    private void sendOtaBegin() {
        String key = ((HomeActivity) activity).getKey();
        String macAddress = ((HomeActivity) activity).getMacAddress();
        UUID serviceUUID = ((HomeActivity) activity).getServiceUuid();
        UUID writeUUID = ((HomeActivity) activity).getCharacteristicUuid();
        byte[] iv = ((HomeActivity) activity).iv;
        int otaSize = getOtaSize(activity);
        // The size goes out as four little-endian bytes: 1000 bytes becomes E8 03 00 00 in the hex
        // content.
        byte[] otaSizeByte = ByteUtils.intToBytesLittleEndian(otaSize);
        StringBuffer content = new StringBuffer(AesUtils.bytesToHexString(otaSizeByte));
        Logger.logWarn(content + "");
        String cmd = "" + content + "";
        String crcResult = StringUtils.bytesToHexString(ByteUtils.appendCrc16(AesUtils.hexToBytes(cmd)));
        try {
            String hexStr = "$" + AesUtils.encryptHex(AesUtils.hexToBytes(key), crcResult, iv) + "!";
            hexStr = AesUtils.stringToHex(hexStr);
            final byte[] value = AesUtils.hexToBytes(hexStr);
            showDialog("");
            BluetoothClientHolder.getClient().write(macAddress, serviceUUID, writeUUID, value, commandCallback);
            Log.w("", hexStr + "  crcResult：" + crcResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the update-stop command with the same frame construction and the same 5-second loading
     * dialog.
     */
    private void sendOtaStop() {
        String key = ((HomeActivity) activity).getKey();
        String macAddress = ((HomeActivity) activity).getMacAddress();
        UUID serviceUUID = ((HomeActivity) activity).getServiceUuid();
        UUID writeUUID = ((HomeActivity) activity).getCharacteristicUuid();
        byte[] iv = ((HomeActivity) activity).iv;
        String crcResult = StringUtils.bytesToHexString(ByteUtils.appendCrc16(AesUtils.hexToBytes("")));
        try {
            String hexStr = "$" + AesUtils.encryptHex(AesUtils.hexToBytes(key), crcResult, iv) + "!";
            hexStr = AesUtils.stringToHex(hexStr);
            final byte[] value = AesUtils.hexToBytes(hexStr);
            showDialog("");
            BluetoothClientHolder.getClient().write(macAddress, serviceUUID, writeUUID, value, commandCallback);
            Log.w("", hexStr + "  crcResult：" + crcResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Replies to the device with the firmware chunk that starts at the offset given in its response
    private void handleOtaData(String hexString) {
        // The device's reply, without its $ marks, is split at the fixed marker 3108. The first 8
        // hex characters after it are the requested offset, as a little-endian byte count.
        String offsetHex = hexString.replace("$", "").split("3108")[1].substring(0, 8);
        // Multiplying by 2 turns a byte offset into a position in the hex string. Offset bytes
        // 31000000 mean byte 49, so start is 98.
        int start = ByteUtils.readIntLittleEndian(AesUtils.hexToBytes(offsetHex), 0) * 2;
        // Each chunk is 98 hex characters, which is 49 bytes of firmware.
        int end = start + 98;
        String key = ((HomeActivity) activity).getKey();
        String macAddress = ((HomeActivity) activity).getMacAddress();
        UUID serviceUUID = ((HomeActivity) activity).getServiceUuid();
        UUID writeUUID = ((HomeActivity) activity).getCharacteristicUuid();
        byte[] iv = ((HomeActivity) activity).iv;
        byte[] binFile = readOtaBinary();
        String binHex = AesUtils.bytesToHexString(binFile);
        // A positive padding means the chunk runs past the end of the file. For a 120-byte file
        // (240 hex characters) and offset 98, start is 196 and end is 294: the chunk takes
        // characters 196 to 240 and 54 zeros pad it back to 98 characters.
        int padding = end - binFile.length * 2;
        int limit = binHex.length() < end ? binHex.length() : end;
        StringBuffer zeros = new StringBuffer("");
        // limit clamps the end to the file, so substring does not run past the hex string. An
        // offset beyond the file makes start larger than limit, and substring throws.
        String chunk = binHex.substring(start, limit);
        if (padding > 0) {
            for (int i = 0; i < padding; i++) {
                zeros.append("0");
            }
        }
        String data = chunk + zeros;
        Logger.logDebug("" + data);
        // The CRC covers the offset, four zero bytes and the data, in that order, so the device
        // can check which chunk it received.
        String crcResult = StringUtils.bytesToHexString(ByteUtils.appendCrc16(AesUtils.hexToBytes("" + offsetHex + "00000000" + data)));
        try {
            String hexStr = AesUtils.stringToHex("$" + AesUtils.encryptHex(AesUtils.hexToBytes(key), crcResult, iv) + "!");
            // An odd-length hex string is padded with one 0 so that it can be converted into whole
            // bytes.
            if (hexStr.length() % 2 != 0) {
                hexStr = hexStr + "0";
            }
            final byte[] value = AesUtils.hexToBytes(hexStr);
            showDialog("");
            BluetoothClientHolder.getClient().write(macAddress, serviceUUID, writeUUID, value, commandCallback);
            Log.w("", hexStr + "  crcResult：" + crcResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts polling the server for bike state 1 s after the call and then every 30 s. The task
     * only posts message 3, so refreshBike runs on the main thread through uiHandler rather than
     * on the Timer thread.
     */
    private void startQueryTimer() {
        if (!queryActive) {
            Logger.logDebug("查询车辆信息:开始");
            queryActive = true;
            if (queryTimer == null) queryTimer = new Timer();
            //新建一个任务
            if (queryTimerTask == null) queryTimerTask = new TimerTask() {
                @Override
                public void run() {
                    sendHandlerMessage(3);
                }
            };

            // Both objects are always non-null here, because they were created just above if
            // missing.
            if (queryTimer != null && queryTimerTask != null) {
                queryTimer.schedule(queryTimerTask, 1000, 30000);
            }
        }
    }

    /**
     * Cancels the server poll and drops both objects, so the next startQueryTimer creates new
     * ones. It does nothing when the poll is not running.
     */
    private void stopQueryTimer() {
        if (queryActive) {
            Logger.logDebug("");
            queryActive = false;
            if (queryTimer != null) {
                queryTimer.cancel();
                queryTimer = null;
            }
            if (queryTimerTask != null) {
                queryTimerTask.cancel();
                queryTimerTask = null;
            }
        }
    }


    /**
     * Starts the key-mode resend loop: message 6 is posted 2 s after the call and then every 2 s,
     * until uiHandler decides to stop.
     */
    private void startLockPoll() {
        if (!lockPollActive) {
            lockPollActive = true;
            if (lockTimer == null) lockTimer = new Timer();
            if (lockTimerTask == null) lockTimerTask = new TimerTask() {
                @Override
                public void run() {
                    sendHandlerMessage(6);
                }
            };
            if (lockTimer != null && lockTimerTask != null) {
                lockTimer.schedule(lockTimerTask, 2000, 2000);
            }
        }
    }

    /**
     * Cancels the resend loop; a later startLockPoll rebuilds the timer and task.
     */
    private void stopLockPoll() {
        if (lockPollActive) {
            lockPollActive = false;
            if (lockTimer != null) {
                lockTimer.cancel();
                lockTimer = null;
            }
            if (lockTimerTask != null) {
                lockTimerTask.cancel();
                lockTimerTask = null;
            }
        }
    }

    /**
     * Fetches one bike from the server and makes it currentBike. unlock says whether this follows
     * a command, and mode says whether that command changed key mode. After a command it re-polls
     * once a second, up to five times, while the server still shows the old state.
     */
    private void refreshBike(int bike_id, final boolean unlock, final boolean mode) {

        // -1 falls back to the saved device id; if that is also -1, or is 0, nothing is requested.
        if (bike_id == -1) {
            bike_id = AppPreferences.getInstance(activity).getDeviceId();
        }

        if (bike_id == -1 || bike_id == 0) {
            return;
        }

        HttpClient.get().url(bike_id + "").build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(NetResponse response) {
                String result = response.getResult().toString();
                try {
                    org.json.JSONObject jsonObject = new org.json.JSONObject(result);
                    int status = jsonObject.getInt("status");
                    if (status == 200) {
                        org.json.JSONObject bikeObject = new org.json.JSONObject(result).getJSONObject("bike");
                        // currentBike is replaced by a fresh object, and bike_id is copied from id
                        // because the cache and the other requests key on bike_id.
                        currentBike = com.alibaba.fastjson.JSONObject.parseObject(bikeObject.toString(), Bike.class);
                        currentBike.setBike_id(currentBike.getId());
                        // Server coordinates go through CoordTransform.convertFromGps before they
                        // are placed on the map.
                        bikeLatLng = CoordTransform.convertFromGps(activity, new LatLng(currentBike.getLat(), currentBike.getLng()));
                        voltage = currentBike.getVoltage();
                        speed = currentBike.getSpeed();
                        mileage = currentBike.getMileage();
                        totalMileage = currentBike.getTotal_mileage();
                        // Deleting first and then saving keeps exactly one cached row for this
                        // bike_id.
                        LitePal.deleteAll(Bike.class, "bike_id = ?", currentBike.getId() + "");
                        currentBike.save();
                        Logger.logDebug("showDevice:isLockBefore>" + unlockRequested + " bike_islock>" + currentBike.is_lock());
                        Logger.logDebug("showKey:isKeyBefore>" + keyMode + "  Control_mode>" + currentBike.getControl_mode());
                        // Without a command, any server state is accepted and shown at once.
                        if (unlock) {
                            if (mode) {
                                // An equal mode means the server has not applied the switch yet,
                                // so it polls again after 1 s. After five retries (modeRetries,
                                // reset in sendAction) it only closes the dialog.
                                if (keyMode == currentBike.getControl_mode()) {
                                    Logger.logDebug("showKey:钥匙状态一致");
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (modeRetries < 5) {
                                                modeRetries++;
                                                refreshBike(currentBike.getBike_id(), true, true);
                                            } else {
                                                dismissDialog();
                                            }
                                        }
                                    }, 1000);
                                } else {
                                    Logger.logDebug("showDevice:" + result);
                                    keyMode = currentBike.getControl_mode();
                                    updateBikeInfo();
                                    dismissDialog();
                                }
                            } else {
                                // unlockRequested is true for unlock and false for lock. It
                                // matches is_lock while the server still shows the old state. For
                                // example, after tapping go, is_lock stays true until the unlock
                                // lands, and each poll waits another second.
                                if (unlockRequested == currentBike.is_lock()) {
                                    Logger.logDebug("showDevice:车锁状态一致");
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (lockRetries < 5) {
                                                lockRetries++;
                                                refreshBike(currentBike.getBike_id(), true, false);
                                            } else {
                                                goLoadingImage.clearAnimation();
                                                lockLoadingImage.clearAnimation();
                                                mainStopLoadingImage.clearAnimation();
                                                goStopLoadingImage.clearAnimation();
                                                goLoadingImage.setVisibility(View.GONE);
                                                lockLoadingImage.setVisibility(View.GONE);
                                                mainStopLoadingImage.setVisibility(View.GONE);
                                                goStopLoadingImage.setVisibility(View.GONE);
                                                dismissDialog();
                                            }
                                        }
                                    }, 1000);
                                } else {
                                    Logger.logDebug("showDevice:" + result);
                                    updateBikeInfo();
                                    dismissDialog();
                                }
                            }
                        } else {
                            updateBikeInfo();
                        }
                    } else {
                        // A non-200 status also stops the 30-second poll; it resumes on the next
                        // onResume or disconnect.
                        stopQueryTimer();
                        NotificationHandler.handleServerMessage(activity, result);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(NetResponse response) {
                ToastUtils.showToast(activity, activity.getString(R.string.error_msg));
            }
        });
    }

    /**
     * Uses available() on the asset stream as the firmware length and returns 0 if the asset
     * cannot be opened.
     */
    public static int getOtaSize(Context context) {
        AssetManager assetManager = context.getResources().getAssets();
        int length = 0;
        try {
            InputStream in = assetManager.open("syx0802_otatest_output.bin");
            length = in.available();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return length;
    }

    /**
     * Keeps the host activity for the many calls that need a Context or a HomeActivity.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept and reused when the view is created again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_device, container, false);
        }
        mapView = rootView.findViewById(R.id.mapview);
        // mapView.onCreate must run before initMap, which asks it for the map.
        mapView.onCreate(savedInstanceState);
        initMap();
        viewCreated = true;
        return rootView;
    }

    /**
     * bindViews looks widgets up through the activity, so it runs once the view exists. showGuide
     * comes after it because it needs those widgets.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
        showGuide();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Stops every source that would keep calling into the old views: the ride clock, the key-mode
     * timer, the location client and the compass listener.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (clockTimer != null) {
            clockTimer.cancel();
            clockTimer = null;
        }
        if (lockTimer != null) {
            lockTimer.cancel();
        }
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, compassSensor);
        }
        mapView.onDestroy();
    }

    private boolean viewCreated;

    /**
     * Configures the map's own location layer: a new fix arrives about every 10 s, the position
     * marker is hidden, and every fix goes to onMyLocationChange. It also attaches this fragment
     * to the two search objects and registers the orientation sensor that rotates compassMarker.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        aMap.setOnMyLocationChangeListener(this);
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(5);
        myLocationStyle.interval(10000);
        myLocationStyle.showMyLocation(false);
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);

        aMap.setMyLocationEnabled(true);

        routeSearch = new t(activity);
        routeSearch.a(this);

        geocodeSearch = new d(activity);
        geocodeSearch.a(this);

        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor delivers a heading in event.values[0], which onSensorChanged
        // reads.
        compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        sensorManager.registerListener(this, compassSensor, SensorManager.SENSOR_DELAY_NORMAL);

    }

    /**
     * Handles a lock-status packet. On a change away from locked, it stores the current time as
     * the ride start read by getElapsedTime and reports is_lock false to the server. On a change
     * to locked, it reports true. A repeated state only updates the local flags. Either way, every
     * loading spinner is stopped.
     */
    private void handleLockStatus(String content) {
        long currentTs = System.currentTimeMillis();
        String delay = currentTs - lastUserActionTs + "";
        StringBuffer sb = new StringBuffer();
        if (delay.length() < 5) {
            for (int i = 0; i < 8 - delay.length(); i++) {
                sb.append("  ");
            }
            sb.append(delay).toString();
        }
        // Only the first data byte is read as the lock state.
        String bikeLockStr = content.substring(0, 2);
        if (bikeLockStr.equals("")) {
            Logger.logDebug("");
            if (isLocked) {
                AppPreferences.getInstance(activity).setTime(new Date(System.currentTimeMillis()).getTime());
                postLockState(KEY_LOCK, false);
            }
            isLocked = false;
            // Setting the acknowledgement flag ends the matching resend loop in unlockBike or
            // lockBike.
            unlockAcked = true;
            currentBike.setIs_lock(false);
        } else if (bikeLockStr.equals("")) {
            Logger.logDebug("");
            if (!isLocked) {
                postLockState(KEY_LOCK, true);
            }
            isLocked = true;
            lockAcked = true;
            currentBike.setIs_lock(true);
        }
        // false switches the panel to match the new lock state without touching the ride buttons.
        updateBikeState(false);
        goLoadingImage.clearAnimation();
        lockLoadingImage.clearAnimation();
        mainStopLoadingImage.clearAnimation();
        goStopLoadingImage.clearAnimation();
        goLoadingImage.setVisibility(View.GONE);
        lockLoadingImage.setVisibility(View.GONE);
        mainStopLoadingImage.setVisibility(View.GONE);
        goStopLoadingImage.setVisibility(View.GONE);
    }

    /**
     * Reloads the cached bikes and renders currentBike: icons for its key mode, its position, and
     * which controls it supports. It then refreshes the labels and the panel. Any exception is
     * logged, and the screen stays as it was.
     */
    private void refreshBikeView() {
        try {
            loadBikesFromDb();
            if (currentBike != null) {
                keyMode = currentBike.getControl_mode();
                try {
                    if (keyMode == 0) {
                        keyImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_key_auto));
                        goImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_go));
                        lockImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_lock));
                    } else {
                        keyImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_ble_key));
                        goImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_go_key));
                        lockImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_lock_key));
                    }
                    bikeLatLng = CoordTransform.convertFromGps(activity, new LatLng(currentBike.getLat(), currentBike.getLng()));
                    // Device type 2 hides the go and key buttons and the Bluetooth status, and
                    // disables ring; other types show them.
                    if (currentBike.getDevice_type() == 2) {
                        goImg.setVisibility(View.GONE);
                        keyImg.setVisibility(View.GONE);
                        bleStatusTv.setVisibility(View.GONE);
                        ringBtn.setEnabled(false);
                    } else {
                        goImg.setVisibility(View.VISIBLE);
                        keyImg.setVisibility(View.VISIBLE);
                        bleStatusTv.setVisibility(View.VISIBLE);
                        ringBtn.setEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                voltage = currentBike.getVoltage();
                speed = currentBike.getSpeed();
                mileage = currentBike.getMileage();
                updateInfoText();
                updateBikeState(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses big-endian hex, so 03E8 gives 1000.
     */
    private void setVoltageHex(String voltageStr) {
        voltage = Long.parseLong(voltageStr, 16);
    }

    /**
     * Handles a key-status packet. Bit 2 of the first byte and whether the second byte is 80 give
     * four modes: 80 with the bit set is 3, 80 without it is 2, otherwise the bit set is 1 and
     * clear is 0. The icons follow the result.
     */
    private void handleKeyStatus(String content) {
        int beforeKeyMode = keyMode;
        String lockStr = content.substring(2, 4);
        String keyStr = content.substring(0, 2);
        int x = Integer.valueOf(keyStr, 16);
        // Pads the binary form to 8 digits, then takes digit 5, which is bit 2. 0x04 becomes
        // 00000100, and digit 5 is 1.
        String ble_key = String.format("%8s", Integer.toBinaryString(x)).replace(' ', '0').substring(5, 6);
        if (lockStr.equals("80")) {
            Logger.logDebug("");
            keyImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_ble_key));
            goImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_go_key));
            lockImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_lock_key));
            if (ble_key.equals("1")) {
                keyMode = 3;
            } else {
                keyMode = 2;
            }
        } else {
            if (ble_key.equals("1")) {
                Logger.logDebug("");
                keyMode = 1;
                keyImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_ble_key));
                goImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_go_key));
                lockImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_lock_key));
            } else {
                Logger.logDebug("");
                keyMode = 0;
                keyImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_key_auto));
                goImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_go));
                lockImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_lock));
            }
        }
        Logger.logDebug("钥匙模式：之前" + (beforeKeyMode == 0 ? "" : "") + "" + (keyMode == 0 ? "" : ""));
        // Only a real change closes the dialog, marks modeChanged so the resend loop stops, and
        // reports the new mode to the server.
        if (beforeKeyMode != keyMode) {
            dismissDialog();
            modeChanged = true;
            postLockState(KEY_CONTROL_MODE, false);
        }
    }

    /**
     * Handles a location packet. Content characters 0 to 16 and 16 to 32 hold longitude and
     * latitude as little-endian 64-bit doubles, and characters 48 to 56 hold speed as a
     * little-endian 32-bit float. It then moves the bike marker or route, extends the track and
     * adds the distance covered to mileage.
     */
    private void handleLocationHex(String content) {
        String lngStr = content.substring(0, 16);
        String latStr = content.substring(16, 32);
        Logger.logDebug("showInfo:lngStr>>" + lngStr);
        Logger.logDebug("showInfo:latStr>>" + latStr);
        if (routePolyline != null) {
            routePolyline.remove();
        }
        StringBuffer latSb = new StringBuffer(latStr);
        StringBuffer slatSb = new StringBuffer("");
        StringBuffer lngSb = new StringBuffer(lngStr);
        StringBuffer slngSb = new StringBuffer("");
        // Adds a colon after every byte. The step is 3 because each insert lengthens the buffer by
        // one: 16 hex characters gain 7 colons and split into 8 pairs.
        for (int i = 2; i < latSb.length(); i += 3) {
            latSb.insert(i, ':');
        }
        String[] latStrs = latSb.toString().split(":");
        // Joining the pairs in reverse order turns little-endian into big-endian hex:
        // 0102030405060708 becomes 0807060504030201, whose bits are then read as a double.
        for (int i = latStrs.length; i > 0; i--) {
            slatSb.append(latStrs[i - 1]);
        }
        for (int i = 2; i < latSb.length(); i += 3) {
            lngSb.insert(i, ':');
        }
        String[] lngStrs = lngSb.toString().split(":");
        for (int i = lngStrs.length; i > 0; i--) {
            slngSb.append(lngStrs[i - 1]);
        }
        double lat = Double.longBitsToDouble(Long.valueOf(slatSb.toString(), 16));
        double lng = Double.longBitsToDouble(Long.valueOf(slngSb.toString(), 16));
        bikeLat = lat;
        bikeLng = lng;
        Logger.logDebug("showInfo:slat>>" + slatSb.toString());
        Logger.logDebug("showInfo:llat>>" + Long.valueOf(slatSb.toString(), 16));
        Logger.logDebug("showInfo:lat>>" + lat);

        LatLng latLng = new LatLng(lat, lng);
        boolean locationEnable = LocationUtils.isLocationEnabled(activity);
        boolean networkEnable = NetworkUtils.isNetworkConnected(activity);
        // The packet position becomes bikeLatLng only when Bluetooth is not connected, or when
        // location or network is off. A reverse lookup within 200 metres is then submitted, and
        // its answer fills the bike location label. In every other case bikeLatLng keeps its
        // earlier value.
        if (!bleConnected) {
            bikeLatLng = CoordTransform.convertFromGps(activity, latLng);
            com.amap.api.services.core.a bikePoint = new com.amap.api.services.core.a(bikeLatLng.latitude, bikeLatLng.longitude);
            com.amap.api.services.d.f query = new com.amap.api.services.d.f(bikePoint, 200.0F, "autonavi");
            geocodeSearch.a(query);

        } else if (!locationEnable || !networkEnable) {
            bikeLatLng = CoordTransform.convertFromGps(activity, latLng);
            com.amap.api.services.core.a bikePoint = new com.amap.api.services.core.a(bikeLatLng.latitude, bikeLatLng.longitude);
            com.amap.api.services.d.f query = new com.amap.api.services.d.f(bikePoint, 200.0F, "autonavi");
            geocodeSearch.a(query);
        }

        // A zero coordinate from the packet, or a zero or missing bikeLatLng, falls back to the
        // phone position.
        if (bikeLat == 0 || bikeLng == 0) {
            bikeLatLng = myLatLng;
        }
        if (bikeLatLng == null || bikeLatLng.latitude == 0 || bikeLatLng.longitude == 0) {
            bikeLatLng = myLatLng;
        }
        // Every packet adds a point, including one that repeats the last position, which adds zero
        // distance.
        trackPoints.add(bikeLatLng);
        if (bikeMarker != null) {
            bikeMarker.remove();
        }

        // While navigating, each packet asks for a fresh route instead of drawing a marker.
        if (navigating) {
            startNavigationRoute();
        } else {
            MarkerOptions marker = new MarkerOptions().position(bikeLatLng).icon(BitmapDescriptorFactory.fromBitmap
                    (BitmapFactory.decodeResource(getResources(), R.drawable.ic_location_map))).draggable(false)
                    .setFlat(false);
            bikeMarker = aMap.addMarker(marker);
            animateCamera(CameraUpdateFactory.changeLatLng(bikeLatLng), this);
        }

        // Needs at least two points. Each packet adds the metres between the last two points to
        // mileage and tells distanceListener, if one is set.
        if (trackPoints.size() > 1) {
            double distance = AMapUtils.calculateLineDistance(trackPoints.get(trackPoints.size() - 2),
                    trackPoints.get(trackPoints.size() - 1));
            mileage = mileage + distance;
            if (distanceListener != null)
                distanceListener.onDistanceChanged(mileage, (int) mileage);
        }
        String speedStr = content.substring(48, 56);
        StringBuffer speedSb = new StringBuffer(speedStr);
        for (int i = 2; i < speedSb.length(); i += 3) {
            speedSb.insert(i, ':');
        }
        String[] slatStrs = speedSb.toString().split(":");
        List<Integer> list = new ArrayList<>();
        // Byte order is reversed here as well, so the four bytes are read as a big-endian int and
        // their bits as a float.
        for (int i = slatStrs.length; i > 0; i--) {
            list.add(Integer.parseInt(slatStrs[i - 1], 16));
        }
        byte[] bytes = new byte[]{list.get(0).byteValue(), list.get(1).byteValue(), list.get(2).byteValue(),
                list.get(3).byteValue()};
        speed = Float.intBitsToFloat(ByteUtils.readIntBigEndian(bytes, 0));
        Logger.logDebug("speed>>string:" + speedStr + " speedBy:" + Arrays.toString(bytes));
    }

    /**
     * Refreshes every ride label. Voltage is shown as is below 100 and divided by 100 above. Speed
     * comes from the phone or from the bike. Trip distance is shown in metres below 1000 and as
     * metres divided by 1000 above. Total distance is currentBike's total_mileage plus the current
     * trip. currentBike must be non-null.
     */
    private void updateInfoText() {
        String voltageStr;
        if (voltage == 0) {
            voltageStr = "0";
        } else if (voltage < 100) {
            voltageStr = String.format("", voltage);
        } else {
            voltageStr = String.format("", voltage / 100);
        }
        voltageTv.setText(voltageStr + "");
        mainVoltageTv.setText(voltageStr + "");

        Logger.logDebug("speed::" + speed);
        String speedStr;
        boolean locationEnable = LocationUtils.isLocationEnabled(activity);
        boolean networkEnable = NetworkUtils.isNetworkConnected(activity);
        // The phone's speed is used only while Bluetooth is connected and location and network are
        // both on; otherwise the bike-reported speed is shown.
        if (bleConnected && locationEnable && networkEnable) {
            if (gpsSpeed == 0) {
                speedStr = "0";
            } else {
                speedStr = String.format("", gpsSpeed);
            }
        } else {
            if (speed == 0) {
                speedStr = "0";
            } else {
                speedStr = String.format("", speed);
            }
        }


        speedTv.setText(speedStr);
        String distanceStr;
        String distanceScale;
        if (mileage == 0) {
            distanceStr = "0";
            distanceScale = "";
        } else if (mileage < 1000) {
            distanceStr = String.format("", mileage);
            distanceScale = "";
        } else {
            distanceStr = String.format("", mileage / 1000);
            distanceScale = "";
        }

        String totalStr;
        String totalScale;
        // The trip is added to the stored total, so 1500 stored plus 700 on this trip shows 2200
        // metres, divided by 1000.
        double totalMileage = currentBike.getTotal_mileage() + mileage;
        if (totalMileage == 0) {
            totalStr = "0";
            totalScale = "";
        } else if (totalMileage < 1000) {
            totalStr = String.format("", totalMileage);
            totalScale = "";
        } else {
            totalStr = String.format("", totalMileage / 1000);
            totalScale = "";
        }

        distanceTv.setText(distanceStr + distanceScale);
        totalTv.setText(totalStr + totalScale);
        mainTotalTv.setText(totalStr + totalScale);
    }

    /**
     * Shows the idle panel and reloads the cached bike list. showMapPanel runs if any bike is
     * cached, showEmptyPanel otherwise.
     */
    private void showMainPanel() {
        goLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
        bikes = new ArrayList<>();
        bikes = LitePal.findAll(Bike.class);
        if (bikes.size() > 0) {
            showMapPanel();
        } else {
            showEmptyPanel();
        }
    }

    /**
     * Shows the riding panel and starts the ride clock if it is not running. A pending go tap
     * expands the data rows once, then clears goRequested so later refreshes keep the user's
     * choice.
     */
    private void showGoPanel() {
        goLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        if (clockTimer == null) {
            startClockTimer();
        }
        if (goRequested) {
            dataExpanded = true;
            applyDataPanelState();
            goRequested = false;
        }
    }

    /**
     * Picks currentBike from the cache: the first cached bike when the saved id is -1 or 0,
     * otherwise the row with that bike_id. If that id is not cached, currentBike keeps its old
     * value.
     */
    private void showMapPanel() {
        int device_id = AppPreferences.getInstance(activity).getDeviceId();
        if (device_id == -1 || device_id == 0) {
            currentBike = LitePal.findFirst(Bike.class);
        } else {
            List<Bike> bikes = LitePal.where("bike_id = ?", device_id + "").find(Bike.class);
            if (bikes.size() > 0) {
                currentBike = bikes.get(0);
            }
        }
        mapView.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.INVISIBLE);
        addImg.setVisibility(View.VISIBLE);
    }

    private void showEmptyPanel() {
    }

    /**
     * Looks every widget up through the activity rather than rootView, so these ids are found in
     * the host's whole view tree. The lookups must come before bindClickListeners and
     * registerBleCallbacks, which use these fields.
     */
    private void bindViews() {
        titleLayout = activity.findViewById(R.id.layout_title);
        titleTv = activity.findViewById(R.id.tv_title);
        nameImg = activity.findViewById(R.id.iv_name);
        scanImg = activity.findViewById(R.id.iv_scan);
        addImg = activity.findViewById(R.id.img_add);
        goImg = activity.findViewById(R.id.go_img);
        lockImg = activity.findViewById(R.id.lock_img);
        goStopImg = activity.findViewById(R.id.go_stop_img);
        mainStopImg = activity.findViewById(R.id.main_stop_img);
        mainLayout = activity.findViewById(R.id.layout_main);
        goLayout = activity.findViewById(R.id.layout_go);
        bleStatusTv = activity.findViewById(R.id.ble_status_tv);
        viewPager = activity.findViewById(R.id.viewpager_device);
        deviceLayout = activity.findViewById(R.id.layout_device);
        bikeLocationTv = activity.findViewById(R.id.bike_location_tv);
        bikeBtn = activity.findViewById(R.id.bike_btn);
        ringBtn = activity.findViewById(R.id.ring_btn);
        bikesBtn = activity.findViewById(R.id.bikes_btn);
        locationLayout = activity.findViewById(R.id.layout_location);
        bikeInfoGoLayout = activity.findViewById(R.id.layout_bike_info_go);
        bikeInfoMainLayout = activity.findViewById(R.id.layout_bike_info_main);
        voltageTv = activity.findViewById(R.id.voltage_tv);
        mainVoltageTv = activity.findViewById(R.id.main_voltage_tv);
        timeTv = activity.findViewById(R.id.time_tv);
        speedTv = activity.findViewById(R.id.speed_tv);
        distanceTv = activity.findViewById(R.id.distance_tv);
        totalTv = activity.findViewById(R.id.total_tv);
        mainTotalTv = activity.findViewById(R.id.main_total_tv);
        dataTv = activity.findViewById(R.id.data_tv);
        navigationBtn = activity.findViewById(R.id.navigation_btn);
        goLoadingImage = activity.findViewById(R.id.go_loading_image);
        lockLoadingImage = activity.findViewById(R.id.lock_loading_image);
        goStopLoadingImage = activity.findViewById(R.id.go_stop_loading_image);
        mainStopLoadingImage = activity.findViewById(R.id.main_stop_loading_image);
        keyImg = activity.findViewById(R.id.key_img);

        // Starting state: the location row is visible and every loading spinner is hidden.
        locationLayout.setVisibility(View.VISIBLE);
        lockLoadingImage.setVisibility(View.GONE);
        goLoadingImage.setVisibility(View.GONE);
        goStopLoadingImage.setVisibility(View.GONE);
        mainStopLoadingImage.setVisibility(View.GONE);
        loadingAnimation = AnimationUtils.loadAnimation(activity, R.anim.loading_animation);
        titleTv.setText("");
        scanImg.setVisibility(View.VISIBLE);

        bindClickListeners();

        initViewPager();

        registerBleCallbacks();

    }

    /**
     * Connects this fragment to HomeActivity's Bluetooth events. Bluetooth data goes to
     * handleHomeResponse and firmware-update replies go to handleOtaData. The ready and scan
     * states drive bleConnected and the status label, and they decide whether the server poll
     * runs.
     */
    private void registerBleCallbacks() {
        ((HomeActivity) activity).setConnectionListener(new HomeActivity.ConnectionListener() {

        });

        ((HomeActivity) activity).setBikeListener(new HomeActivity.BikeListener() {

        });

        ((HomeActivity) activity).setCarDataListener(new HomeActivity.CarDataListener() {
            @Override
            public void onCarData(String hexString) {
                Log.w("", "");
                handleHomeResponse(hexString);
            }
        });

        ((HomeActivity) activity).setReadyStateListener(new HomeActivity.ReadyStateListener() {
            @Override
            public void onReadyState(boolean isReady) {
                // Ready means data now comes over Bluetooth, so the 30-second server poll stops.
                if (isReady) {
                    bleConnected = true;
                    // After the connected label has been hidden once, later reconnections update
                    // its text without making it visible again.
                    if (!linkHintShown) {
                        bleStatusTv.setVisibility(View.VISIBLE);
                    }
                    bleStatusTv.setText(R.string.ble_status_link);
                    bleStatusTv.setBackgroundColor(ContextCompat.getColor(activity, R.color.color_link));

                    // Waits 3 s on a background thread, then hides the label on the UI thread. It
                    // hides it only if the label still shows the connected text, so a disconnect
                    // during the wait stays visible.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                sleep(3000);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(bleStatusTv.getText().toString().equals(getText(R.string.ble_status_link))){
                                            bleStatusTv.setVisibility(View.GONE);
                                        }
                                        linkHintShown = true;
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                    stopQueryTimer();
                } else {
                    // Not ready: the unlinked label is shown and the server poll takes over
                    // supplying the bike state.
                    bleConnected = false;
                    if (bleStatusTv == null) {
                        bleStatusTv = activity.findViewById(R.id.ble_status_tv);
                    }
                    bleStatusTv.setVisibility(View.VISIBLE);
                    bleStatusTv.setText(R.string.ble_status_unlink);
                    bleStatusTv.setBackgroundColor(ContextCompat.getColor(activity, R.color.color_unlink));
                    startQueryTimer();
                }
            }
        });

        ((HomeActivity) activity).setScanStateListener(new HomeActivity.ScanStateListener() {
            @Override
            public void onScanState(boolean isScanning) {
                // Scanning counts as disconnected; only the label changes, and the server poll is
                // left as it is.
                if (isScanning) {
                    bleConnected = false;
                    bleStatusTv.setVisibility(View.VISIBLE);
                    bleStatusTv.setText(R.string.ble_status_linking);
                    bleStatusTv.setBackgroundColor(ContextCompat.getColor(activity, R.color.color_linking));
                }
            }
        });

        ((HomeActivity) activity).setResponseListener(new HomeActivity.ResponseListener() {
            @Override
            public void onResponse(String hexString) {
                handleOtaData(hexString);
            }
        });

    }


    /**
     * Rings the bike. A connected, notifying device gets the Bluetooth frame directly. Otherwise
     * the server action is sent, and after 3 s the bike is bound again through HomeActivity if the
     * Bluetooth client reports it is open. Taps within 500 ms of the last one are ignored.
     */
    private void beepBike() {
        try {
            if (System.currentTimeMillis() - lastBeepTs < 500) return;
            lastBeepTs = System.currentTimeMillis();
            String macAddress = ((HomeActivity) activity).getMacAddress();
            int deviceMode = BluetoothClientHolder.getClient().getConnectStatus(macAddress);
            boolean isNotifySuccess = ((HomeActivity) activity).isNotifying();
            // 2: device connected
            if (deviceMode == 2 && isNotifySuccess) {
                sendBeepPacket();
            } else {
                sendAction("beep");
                // The 3-second wait runs on a plain thread, so the ring request is not held up by
                // the rebind attempt.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            boolean isConnected = BluetoothClientHolder.getClient().isBluetoothOpened();
                            if (isConnected) {
                                ((HomeActivity) activity).bindBike(currentBike);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the bike list from the cache and makes currentBike the row with the saved device
     * id, or the first row if that id is not cached. It binds that bike in HomeActivity and sets
     * the title. With no cached bikes, or on any error, the title is cleared and the scan icon
     * returns.
     */
    private void loadBikesFromDb() {
        try {
            bikes = new ArrayList<>();
            bikes = LitePal.findAll(Bike.class);
            if (bikes.size() > 0) {
                // This local list shadows the field; this.bikes below still refers to the full
                // cached list, which supplies the fallback.
                List<Bike> bikes = LitePal.where("bike_id = ?",
                        AppPreferences.getInstance(activity).getDeviceId() + "").find(Bike.class);
                if (bikes.size() > 0) {
                    currentBike = bikes.get(0);
                } else {
                    currentBike = this.bikes.get(0);
                }

                ((HomeActivity) activity).bindBike(currentBike);
                titleTv.setText(currentBike.getName());
                titleTv.setTextColor(ContextCompat.getColor(activity, R.color.bar_bg));
                nameImg.setVisibility(View.VISIBLE);
                scanImg.setVisibility(View.GONE);
                // The Bluetooth label stays hidden while it shows the connected text and is
                // visible for any other state.
                if (bleStatusTv.getText().toString().equals(getText(R.string.ble_status_link))) {
                    bleStatusTv.setVisibility(View.GONE);
                } else {
                    bleStatusTv.setVisibility(View.VISIBLE);
                }
            } else {
                titleTv.setText("");
                nameImg.setVisibility(View.GONE);
                scanImg.setVisibility(View.VISIBLE);
                bleStatusTv.setVisibility(View.GONE);
                titleTv.setTextColor(ContextCompat.getColor(activity, R.color.color_marker));
            }
        } catch (Exception e) {
            e.printStackTrace();
            titleTv.setText("");
            nameImg.setVisibility(View.GONE);
            scanImg.setVisibility(View.VISIBLE);
            bleStatusTv.setVisibility(View.GONE);
            titleTv.setTextColor(ContextCompat.getColor(activity, R.color.color_marker));
        }
    }

    /**
     * Runs on every onResume. It downloads the user's bikes, replaces the whole cache with them
     * and redraws. On a failed request it redraws from the existing cache. The loading dialog is
     * closed on both paths.
     */
    private void fetchBikes() {
        Log.w("getBikes", "开始请求车辆列表");
        NetworkUtils.checkNetwork(activity);
        showDialog(getString(R.string.dialog_search));
        HttpClient.get().url("").build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(NetResponse response) {
                String result = response.getResult().toString();
                Log.w("getBikes", "bikes:" + result);
                try {
                    org.json.JSONObject jsonObject = new org.json.JSONObject(result);
                    int status = jsonObject.getInt("status");
                    if (status == 200) {
                        JSONArray array = new org.json.JSONObject(result).getJSONArray("bikes");
                        bikes = new ArrayList<>();
                        // The cache is emptied only after this parse succeeds, so a malformed list
                        // leaves the old rows in place.
                        bikes = com.alibaba.fastjson.JSONObject.parseArray(array.toString(), Bike.class);
                        // The cache is cleared only once the list has been parsed.
                        LitePal.deleteAll(Bike.class);
                        for (Bike bike : bikes) {
                            bike.setBike_id(bike.getId());
                        }
                        LitePal.saveAll(bikes);
                        refreshBikeView();
                    } else {
                        NotificationHandler.handleServerMessage(activity, result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismissDialog();
            }

            @Override
            public void onFailure(NetResponse response) {
                ToastUtils.showToast(activity, activity.getString(R.string.error_msg));
                // Failure still redraws, from whatever is already cached.
                refreshBikeView();
                dismissDialog();
            }

        });
    }

    /**
     * Attaches an empty fragment list to the pager with a page transformer; the page listener
     * reacts to nothing.
     */
    private void initViewPager() {
        fragments = new ArrayList<>();

        pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(true, new com.a.a.a.c());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Copies the stream into memory in 4096-byte reads until read returns -1; the caller closes
     * the stream.
     */
    private byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        while ((n = in.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    @Override
    public void a(com.amap.api.services.d.c result, int rCode) {
    }

    /**
     * Result of the lookup submitted in handleLocationHex. With rCode 1000 the text from
     * result.a().a() goes into the bike location label; a missing part throws and is only logged.
     */
    @Override
    public void a(g result, int rCode) {
        if (rCode == 1000) {
            try {
                bikeLocationTv.setText(result.a().a());
                Logger.logDebug("" + result.a().a());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void a(com.amap.api.services.i.b result, int rCode) {
    }

    @Override
    public void a(com.amap.api.services.i.g result, int rCode) {
    }

    @Override
    public void a(com.amap.api.services.i.n result, int rCode) {
    }

    /**
     * Route answer for startNavigationRoute. With rCode 1000 and a non-empty result.c(), the first
     * entry replaces any drawn route, fits the camera to it and hides the bike marker. An empty or
     * missing answer shows a no-result toast, and any other rCode is shown as a message.
     */
    @Override
    public void a(z result, int rCode) {
        if (rCode == 1000) {
            if (result != null && result.c() != null) {
                if (result.c().size() > 0) {
                    if (routeOverlay != null) {
                        routeOverlay.removeFromMap();
                    }
                    // Only the first path in the answer is drawn.
                    y path = (y) result.c().get(0);
                    if (path != null) {
                        routeOverlay = new RouteOverlay(activity, aMap, path, result.a(), result.b());
                        routeOverlay.removeFromMap();
                        routeOverlay.addToMap();
                        routeOverlay.zoomToSpan();
                        // The route's start marker becomes compassMarker, so onSensorChanged
                        // rotates it with the phone's heading.
                        compassMarker = routeOverlay.getStartMarker();
                        if (bikeMarker != null) {
                            bikeMarker.remove();
                        }
                    }
                } else if (result != null && result.c() == null) {
                    ToastUtils.showToastById(activity, R.string.no_result);
                }
            } else {
                ToastUtils.showToastById(activity, R.string.no_result);
            }
        } else {
            ToastUtils.showToastById(activity.getApplicationContext(), rCode);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Only results that come back OK are handled. For request 7, the scanner launched from the
     * bike picker or the title, the returned text opens the device bind screen. Missing data is
     * caught and shown as a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            try {
                String result = bundle.getString("");
                if (requestCode == 7) {
                    ActivityNavigator.openDeviceBind(activity, result);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.showToast(activity, "二维码信息不对应");
            }
        }

    }

    @Override
    public void onCancel() {

    }


    /**
     * Handles every button registered in bindClickListeners. While the title text equals the
     * literal compared first, every click only shows a toast and returns.
     */
    @Override
    public void onClick(View view) {

        if (titleTv.getText().toString().equals("")) {
            ToastUtils.showToast(activity, "");
            return;
        }
        switch (view.getId()) {
            // Locates the bike. With no bike position, the phone's position is used only while
            // Bluetooth is connected and location and network are on; otherwise a toast explains
            // and nothing moves. Navigation is turned off, and a single marker is placed.
            case R.id.bike_btn:
                // 定位车辆
                if (bikeMarker != null) {
                    bikeMarker.remove();
                }
                if (routeOverlay != null) {
                    routeOverlay.removeFromMap();
                }
                if (bikeLatLng == null || bikeLatLng.latitude == 0 || bikeLatLng.longitude == 0) {
                    boolean locationEnable = LocationUtils.isLocationEnabled(activity);
                    boolean networkEnable = NetworkUtils.isNetworkConnected(activity);
                    if (!bleConnected || !locationEnable || !networkEnable) {
                        ToastUtils.showToast(activity, "未获取到当前车辆位置");
                        return;
                    }
                    bikeLatLng = myLatLng;
                }
                navigating = false;
                navigationBtn.setBackground(ContextCompat.getDrawable(activity, R.drawable.selector_navigation));
                animateCamera(CameraUpdateFactory.changeLatLng(bikeLatLng), this);
                MarkerOptions marker = new MarkerOptions().position(bikeLatLng).icon(BitmapDescriptorFactory
                        .fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_location_map)))
                        .draggable(false).setFlat(false);
                bikeMarker = aMap.addMarker(marker);
                break;
            case R.id.ring_btn:
                lastUserActionTs = System.currentTimeMillis();
                beepBike();
                break;
            // Toggles navigation. Turning it on requests a route; turning it off goes back to a
            // single bike marker. Both need a known bike position.
            case R.id.navigation_btn:
                if (bikeMarker != null) {
                    bikeMarker.remove();
                }
                if (routeOverlay != null) {
                    routeOverlay.removeFromMap();
                }
                if (bikeLatLng == null || bikeLatLng.latitude == 0 || bikeLatLng.longitude == 0) {
                    ToastUtils.showToast(activity, "未获取到当前车辆位置");
                    return;
                }
                navigating = !navigating;
                if (navigating) {
                    startNavigationRoute();
                    navigationBtn.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_navigation_map_on));
                } else {
                    navigationBtn.setBackground(ContextCompat.getDrawable(activity, R.drawable.selector_navigation));
                    animateCamera(CameraUpdateFactory.changeLatLng(bikeLatLng), this);
                    marker = new MarkerOptions().position(bikeLatLng).icon(BitmapDescriptorFactory
                            .fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_location_map)))
                            .draggable(false).setFlat(false);
                    bikeMarker = aMap.addMarker(marker);
                }
                break;
            case R.id.key_img:
                // The key mode can be switched only while the bike is locked.
                if (!isLocked) {
                    ToastUtils.showToast(activity, "");
                } else {
                    toggleKeyMode();
                }
                break;
            case R.id.go_img:
                // go and lock act only in mode 0. In key modes the device itself controls the
                // lock.
                if (keyMode == 0) {
                    lastUserActionTs = System.currentTimeMillis();
                    // goRequested makes showGoPanel expand the data rows once the unlock shows the
                    // riding panel.
                    goRequested = true;
                    dataExpanded = true;
                    unlockBike();
                }
                break;
            case R.id.lock_img:
                if (keyMode == 0) {
                    lastUserActionTs = System.currentTimeMillis();
                    // Locking collapses the data rows at once, ahead of the device's reply.
                    dataExpanded = false;
                    dataTv.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_bike_data));
                    locationLayout.setVisibility(View.VISIBLE);
                    bikeInfoMainLayout.setVisibility(View.GONE);
                    lockBike();
                }
                break;
            case R.id.go_stop_img:
            case R.id.main_stop_img:
                // The same handler serves the ride buttons on both panels, and bikeRunning decides
                // whether this tap stops or starts the ride.
                if (bikeRunning) {
                    requestStopRide();
                } else {
                    requestStartRide();
                }
                break;

            case R.id.data_tv:
                dataExpanded = !dataExpanded;
                applyDataPanelState();
                break;
            case R.id.bikes_btn:
                if (currentBike != null) {
                    ActivityNavigator.openBikeDetail(activity, currentBike.getBike_id(), currentBike.getName());
                }
                break;
            case R.id.iv_name:
                if (bikes.size() > 0) {
                    showBikePicker();
                }
                break;
            case R.id.layout_alarm:
                showAlarm();
                break;
            case R.id.ota_begin:
                sendOtaBegin();
                break;
            case R.id.ota_stop:
                sendOtaStop();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFinish() {

    }

    private double bikeLat;
    private double bikeLng;

    /**
     * Handles each phone fix: it stores position and speed and, while Bluetooth is connected and
     * location and network are on, fills the bike location label from the fix and records ride
     * samples while unlocked. The camera follows the phone only on the first fix or while the bike
     * has no position.
     */
    @Override
    public void onMyLocationChange(Location location) {
        if (location != null) {
            myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            gpsSpeed = location.getSpeed();
            lastLocationTs = System.currentTimeMillis();
            boolean locationEnable = LocationUtils.isLocationEnabled(activity);
            boolean networkEnable = NetworkUtils.isNetworkConnected(activity);
            if (bleConnected && locationEnable && networkEnable) {
                String addressString = location.toString();
                // The address is the text between #address= and the next # in the location's
                // string form.
                addressString = addressString.split("#address=")[1];
                addressString = addressString.split("#")[0];
                bikeLocationTv.setText(addressString);
                Logger.logDebug("" + addressString);
                // Samples are recorded only while unlocked, so a locked bike adds nothing to the
                // ride upload.
                if (!isLocked) recordRideSample();
            }


            if (firstFix || bikeLatLng.latitude == 0) {
                if (aMap != null) {
                    animateCamera(CameraUpdateFactory.changeLatLng(myLatLng), this);
                }
                firstFix = false;
            }
        }
    }

    /**
     * Records at most one sample every 10 s: the phone position as floats, the speed truncated to
     * int, and the time. The sixth sample, for example at 0, 10, 20, 30, 40 and 50 s, pushes the
     * size past 5, so all six are posted.
     */
    private void recordRideSample() {
        if (System.currentTimeMillis() - lastRideSampleTs >= 10 * 1000) {
            lastRideSampleTs = System.currentTimeMillis();
            RideInfo info = new RideInfo();
            info.setCur_lat((float) myLatLng.latitude);
            info.setCur_lng((float) myLatLng.longitude);
            info.setSpeed((int) gpsSpeed);
            info.setTimestamp(System.currentTimeMillis());
            rideInfoList.add(info);
            if (rideInfoList.size() > 5) {
                postLockState(KEY_RIDE_INFO, false);
                // A new list is assigned instead of clearing this one, so the list already placed
                // in the request parameters is left as it was.
                rideInfoList = new ArrayList<>();
            }
        }
    }

    /**
     * Pauses the map, stops location updates and the server poll while the fragment is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        if (locationClient != null)
            locationClient.stopLocation();
        stopQueryTimer();
    }

    /**
     * Reloads the bike list, resumes the map and location, sets zoom 17 and restarts the server
     * poll. aMap must already exist, which initMap in onCreateView ensures.
     */
    @Override
    public void onResume() {
        super.onResume();
        fetchBikes();
        mapView.onResume();
        if (locationClient != null)
            locationClient.startLocation();
        aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
        startQueryTimer();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Main-thread dispatcher for the numbered messages: 1 lock, 2 unlock, 3 server refresh of
     * currentBike, 4 and 5 open and close Bluetooth, and 6 key-mode resend. Timer tasks post here
     * so that the work runs on the main thread. Any exception is logged and the message is
     * dropped.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 1) {
                    lockBike();
                } else if (msg.what == 2) {
                    unlockBike();
                } else if (msg.what == 3) {
                    if (currentBike != null) {
                        refreshBike(currentBike.getBike_id(), false, false);
                        Logger.logDebug("");
                    }
                } else if (msg.what == 4) {
                    BluetoothClientHolder.getClient().openBluetooth();
                } else if (msg.what == 5) {
                    BluetoothClientHolder.getClient().closeBluetooth();
                } else if (msg.what == 6) {
                    // Message 6 comes only from the poll that toggleKeyMode starts after it sets
                    // pendingKeyAction. The frame is resent at most three times and stops once
                    // handleKeyStatus sets modeChanged; after that the poll is cancelled.
                    if (retries < 3 && !modeChanged && !pendingKeyAction.equals("")) {
                        retries++;
                        Logger.logDebug("" + retries);
                        sendSecureFrame(pendingKeyAction);
                    } else {
                        stopLockPoll();
                        Logger.logDebug("");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Callable from any thread; Message.obtain reuses pooled messages, and the handler runs them
     * on its own looper.
     */
    public void sendHandlerMessage(int type) {
        if (uiHandler != null) {
            Message msg = Message.obtain(uiHandler, type);
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Turns orientation readings into a heading for compassMarker, corrected for screen rotation.
     * Updates are applied at most every 100 ms, and only when the heading moves by 3 degrees or
     * more.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // lastSensorTs changes only when an update is applied, so readings that change by less
        // than 3 degrees do not reset the 100 ms window.
        if (System.currentTimeMillis() - lastSensorTs < refreshIntervalMs) return;
        try {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ORIENTATION:
                    float x = event.values[0];
                    // Adds the screen rotation and wraps the sum into -180 to 180. A reading of
                    // 350 at rotation 90 gives 440 % 360 = 80; a reading of 300 at rotation 0
                    // gives 300, which becomes -60.
                    x = (x + getDisplayRotation()) % 360;
                    if (x > 180) {
                        x -= 360;
                    } else if (x < -180) {
                        x += 360;
                    }
                    // Changes under 3 degrees are ignored to stop the marker from jittering. A NaN
                    // reading is stored as 0.
                    if (!(Math.abs(compassAngle - x) < 3)) {
                        compassAngle = Float.isNaN(x) ? 0 : x;
                        if (compassMarker != null) {
                            // The marker turns opposite to the heading, so a heading of 80 sets
                            // 280.
                            compassMarker.setRotateAngle(360 - compassAngle);
                        }
                        lastSensorTs = System.currentTimeMillis();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the display rotation to degrees for the compass. 270 is returned as -90, which is the
     * same angle within the -180 to 180 range. Any other value or an error gives 0.
     */
    public int getDisplayRotation() {
        try {
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    return 0;

                case Surface.ROTATION_90:
                    return 90;

                case Surface.ROTATION_180:
                    return 180;

                case Surface.ROTATION_270:
                    return -90;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Unlocks the bike. A connected, notifying device gets the Bluetooth frame plus up to three
     * resends until a lock-status packet confirms. Otherwise the server action is sent,
     * refreshBike polls for the result, and a rebind of the device is tried after 3 s. In both
     * cases the current time is stored as the ride start.
     */
    private void unlockBike() {
        retries = 0;
        commandPending = false;
        try {
            // The trip is reset before the debounce check, so an ignored double tap still clears
            // mileage.
            mileage = 0;
            if (System.currentTimeMillis() - lastGoTs < 500)
                return;
            lastGoTs = System.currentTimeMillis();
            goLoadingImage.setVisibility(View.VISIBLE);
            goLoadingImage.startAnimation(loadingAnimation);
            String macAddress = ((HomeActivity) activity).getMacAddress();
            int deviceMode = BluetoothClientHolder.getClient().getConnectStatus(macAddress);
            boolean isNotifySuccess = ((HomeActivity) activity).isNotifying();
            // Same connected-and-notifying test that beepBike uses.
            if (deviceMode == 2 && isNotifySuccess) {
                sendUnlockPacket();
                unlockRequested = true;
                unlockAcked = false;
                // The first check runs 500 ms after the first frame, then every 4 s. It resends
                // until unlockAcked is set or three resends have been made, then hides the
                // spinner.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (retries < 3 && !unlockAcked) {
                            retries++;
                            sendUnlockPacket();
                            handler.postDelayed(this, 4000);
                        } else {
                            goLoadingImage.setVisibility(View.GONE);
                            goLoadingImage.clearAnimation();
                        }
                    }
                }, 500);
            } else {
                Logger.logDebug("showDevice:开锁");
                // refreshBike compares this with is_lock to tell when the server has applied the
                // unlock.
                unlockRequested = true;
                sendAction("unlock");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            boolean isConnected = BluetoothClientHolder.getClient().isBluetoothOpened();
                            if (isConnected) {
                                ((HomeActivity) activity).bindBike(currentBike);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            // This start time feeds getElapsedTime for the ride clock; handleLockStatus sets it
            // again when the device confirms.
            AppPreferences.getInstance(activity).setTime(new Date(System.currentTimeMillis()).getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True after an unlock request and false after a lock request; refreshBike waits until is_lock
     * differs from it.
     */
    private boolean unlockRequested;
    /**
     * Set by the go button and cleared by showGoPanel once the data rows have been expanded.
     */
    private boolean goRequested;

    /**
     * Posts a command to the server for currentBike. Status 200 starts refreshBike polling, with
     * mode true for the two key-mode actions. Status 400018 carries the mode the server holds in
     * custom[0], and that mode is adopted. Any other status, a parse error or a failure closes the
     * dialog.
     */
    private void sendAction(final String action) {
        lockRetries = 0;
        modeRetries = 0;
        final int bike_id = currentBike.getBike_id();
        if (bike_id != -1) {
            NetworkUtils.checkNetwork(activity);
            Map params = new HashMap<String, Object>();
            params.put("bike_id", bike_id);
            params.put("action", action);
            HttpClient.post().url("").params(params).build().execute(new ResponseCallback() {
                @Override
                public void onSuccess(NetResponse response) {
                    String result = response.getResult().toString();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int status = jsonObject.getInt("status");
                        if (status == 200) {
                            boolean isKey = false;
                            // Only mode_key and mode_auto make refreshBike wait for control_mode.
                            // Lock, unlock and beep wait for is_lock.
                            if (action.equals("mode_key") || action.equals("mode_auto")) {
                                isKey = true;
                            }
                            refreshBike(bike_id, true, isKey);
                        } else {
                            // The key icons are set only for a nonzero mode from the server. For
                            // mode 0 the icons are left as they are.
                            if (status == 400018) {
                                JSONObject msgObject = new JSONObject(result);
                                JSONArray msgArray = msgObject.getJSONArray("custom");
                                KeyMode keyMode = com.alibaba.fastjson.JSONObject.parseObject(msgArray.getJSONObject(0).toString(), KeyMode.class);
                                DeviceFragment.this.keyMode = keyMode.getMode();
                                if (DeviceFragment.this.keyMode != 0) {
                                    keyImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_ble_key));
                                    goImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_go_key));
                                    lockImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_lock_key));
                                }
                            }
                            dismissDialog();
                            NotificationHandler.handleServerMessage(activity, result);
                        }
                    } catch (Exception e) {
                        ToastUtils.showToast(activity, "");
                        e.printStackTrace();
                        dismissDialog();
                    }
                }

                @Override
                public void onFailure(NetResponse response) {
                    ToastUtils.showToast(activity, activity.getString(R.string.error_msg));
                    dismissDialog();
                }
            });
        }
    }

    /**
     * Sends any hex command in an encrypted frame built as in sendUnlockPacket. Calls within 2 s
     * of the previous frame are dropped, so a key-mode poll tick that comes early writes nothing
     * for that tick.
     */
    private void sendSecureFrame(String frameId) {
        if (System.currentTimeMillis() - lastPacketTs < 2000) return;
        lastPacketTs = System.currentTimeMillis();
        String key = ((HomeActivity) activity).getKey();
        String macAddress = ((HomeActivity) activity).getMacAddress();
        UUID serviceUUID = ((HomeActivity) activity).getServiceUuid();
        UUID writeUUID = ((HomeActivity) activity).getCharacteristicUuid();
        byte[] iv = ((HomeActivity) activity).iv;
        String crcResult = StringUtils.bytesToHexString(ByteUtils.appendCrc16(AesUtils.hexToBytes(frameId)));
        try {
            String hexStr = "$" + AesUtils.encryptHex(AesUtils.hexToBytes(key), crcResult, iv) + "!";
            hexStr = AesUtils.stringToHex(hexStr);
            final byte[] value = AesUtils.hexToBytes(hexStr);
            BluetoothClientHolder.getClient().write(macAddress, serviceUUID, writeUUID, value, commandCallback);
            Log.w("", hexStr + "  crcResult：" + crcResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Locks the bike, the counterpart of unlockBike: a Bluetooth frame with up to three resends
     * until lockAcked is set, or the server action with refreshBike polling and a rebind after 3
     * s.
     */
    private void lockBike() {
        retries = 0;
        commandPending = false;
        try {
            if (System.currentTimeMillis() - lastSpareTs < 500)
                return;
            lastSpareTs = System.currentTimeMillis();
            lockLoadingImage.setVisibility(View.VISIBLE);
            lockLoadingImage.startAnimation(loadingAnimation);
            String macAddress = ((HomeActivity) activity).getMacAddress();
            int deviceMode = BluetoothClientHolder.getClient().getConnectStatus(macAddress);
            boolean isNotifySuccess = ((HomeActivity) activity).isNotifying();
            if (deviceMode == 2 && isNotifySuccess) {
                sendLockPacket();
                lockAcked = false;
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (retries < 3 && !lockAcked) {
                            retries++;
                            sendLockPacket();
                            handler.postDelayed(this, 4000);
                        } else {
                            lockLoadingImage.setVisibility(View.GONE);
                            lockLoadingImage.clearAnimation();
                        }
                    }
                }, 500);
            } else {
                Logger.logDebug("showDevice:锁车");
                // false makes refreshBike wait until the server reports is_lock true.
                unlockRequested = false;
                sendAction("lock");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            boolean isConnected = BluetoothClientHolder.getClient().isBluetoothOpened();
                            if (isConnected) {
                                ((HomeActivity) activity).bindBike(currentBike);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Switches between auto and key mode based on the current keyMode. Over Bluetooth it sends the
     * mode frame and starts the 2-second resend poll. Otherwise it posts mode_key or mode_auto to
     * the server. The loading dialog appears even if the tap is then ignored by the 500 ms
     * debounce.
     */
    private void toggleKeyMode() {
        retries = 0;
        pendingKeyAction = "";
        String action;
        if (keyMode == 0) {
            pendingKeyAction = "";
            showDialog("");
            Logger.logDebug("");
            action = "mode_key";
        } else {
            pendingKeyAction = "";
            showDialog("");
            Logger.logDebug("");
            action = "mode_auto";
        }
        try {
            mileage = 0;
            if (System.currentTimeMillis() - lastModeTs < 500) return;
            lastModeTs = System.currentTimeMillis();
            String macAddress = ((HomeActivity) activity).getMacAddress();
            int deviceMode = BluetoothClientHolder.getClient().getConnectStatus(macAddress);
            boolean isNotifySuccess = ((HomeActivity) activity).isNotifying();
            if (deviceMode == 2 && isNotifySuccess) {
                // modeChanged is cleared after the first frame, so a change reported by
                // handleKeyStatus after this point stops the poll.
                sendSecureFrame(pendingKeyAction);
                modeChanged = false;
                startLockPoll();
            } else {
                Logger.logDebug("");
                sendAction(action);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            boolean isConnected = BluetoothClientHolder.getClient().isBluetoothOpened();
                            if (isConnected) {
                                ((HomeActivity) activity).bindBike(currentBike);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            AppPreferences.getInstance(activity).setTime(new Date(System.currentTimeMillis()).getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Renders a freshly fetched currentBike: control icons, marker position, panel, lock flag,
     * title and labels, and it stops all spinners. While Bluetooth is connected the icons are left
     * to key-status packets.
     */
    private void updateBikeInfo() {
        if (!bleConnected) {
            if (keyMode == 0) {
                keyImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_key_auto));
                goImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_go));
                lockImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_lock));
            } else {
                keyImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_ble_key));
                goImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_go_key));
                lockImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_lock_key));
            }
        }
        bikeLatLng = CoordTransform.convertFromGps(activity, new LatLng(currentBike.getLat(), currentBike.getLng()));
        locateBike();
        updateBikeState(true);
        // The server's lock state replaces the local one, so later lock-status packets compare
        // against it.
        isLocked = currentBike.is_lock();
        if (titleTv == null)
            titleTv = activity.findViewById(R.id.tv_title);
        titleTv.setText(currentBike.getName());
        titleTv.setTextColor(ContextCompat.getColor(activity, R.color.bar_bg));
        nameImg.setVisibility(View.VISIBLE);
        scanImg.setVisibility(View.GONE);
        addImg.setVisibility(View.VISIBLE);
        updateInfoText();
        boolean locationEnable = LocationUtils.isLocationEnabled(activity);
        boolean networkEnable = NetworkUtils.isNetworkConnected(activity);
        // The server's position text fills the address label unless the phone is the source, that
        // is, while Bluetooth is connected and location and network are on.
        if (!bleConnected) {
            bikeLocationTv.setText(currentBike.getPosition());
            Logger.logDebug("" + currentBike.getPosition());
        } else if (!locationEnable || !networkEnable) {
            bikeLocationTv.setText(currentBike.getPosition());
            Logger.logDebug("" + currentBike.getPosition());
        }

        goLoadingImage.setVisibility(View.GONE);
        lockLoadingImage.setVisibility(View.GONE);
        goStopLoadingImage.setVisibility(View.GONE);
        mainStopLoadingImage.setVisibility(View.GONE);
        goLoadingImage.clearAnimation();
        lockLoadingImage.clearAnimation();
        goStopLoadingImage.clearAnimation();
        mainStopLoadingImage.clearAnimation();
    }

    /**
     * Draws the bike on the map, or a route to it while navigating. A missing bike position falls
     * back to the phone position only while Bluetooth is connected and location and network are
     * on; otherwise a toast is shown and nothing is drawn.
     */
    private void locateBike() {
        if (bikeLatLng == null || bikeLatLng.latitude == 0 || bikeLatLng.longitude == 0) {
            boolean locationEnable = LocationUtils.isLocationEnabled(activity);
            boolean networkEnable = NetworkUtils.isNetworkConnected(activity);
            if (!bleConnected) {
                ToastUtils.showToast(activity, "暂未获取到当前车辆位置");
                return;
            } else if (!locationEnable || !networkEnable) {
                ToastUtils.showToast(activity, "暂未获取到当前车辆位置");
                return;
            }
            bikeLatLng = myLatLng;
        }
        if (bikeMarker != null) {
            bikeMarker.remove();
        }
        if (routeOverlay != null) {
            routeOverlay.removeFromMap();
        }

        if (navigating) {
            startNavigationRoute();
        } else {
            MarkerOptions marker = new MarkerOptions().position(bikeLatLng).icon(BitmapDescriptorFactory
                    .fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_location_map)))
                    .draggable(false).setFlat(false);
            bikeMarker = aMap.addMarker(marker);
            animateCamera(CameraUpdateFactory.changeLatLng(bikeLatLng), this);
        }
    }

    private boolean linkHintShown;

    /**
     * Shows the shared loading dialog and closes it after 5 s. content is used only when a new
     * dialog is created. Each call schedules its own timeout, so an earlier call's timer can close
     * a dialog shown by a later call.
     */
    public void showDialog(String content) {
        if (progressDialog == null) {
            LoadingDialog loadingDialog = new LoadingDialog();
            progressDialog = loadingDialog.createDialog(activity, content);
        }
        progressDialog.show();
        // A separate Timer per call, cancelled inside its own task after it fires once.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                dismissDialog();
                t.cancel();
            }
        }, 5000);
    }

    /**
     * Pops up a list of the cached bike names plus one extra last row. Picking a different bike
     * makes it current, saves its id, resets the Bluetooth state and track, restarts the server
     * poll and binds it. Picking the current bike does nothing. The last row opens the scanner, or
     * asks for camera permission first.
     */
    private void showBikePicker() {
        View view = activity.getLayoutInflater().inflate(R.layout.view_pop, null);
        popupWindow = new PopupWindow(view, -2, -2, false);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        //更新popupwindow
        popupWindow.update();
        popupWindow.showAtLocation(deviceLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                DensityUtils.dp2px(60));
        final RecyclerView rv = view.findViewById(R.id.devide_rv);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        List<String> otherList = new ArrayList<>();
        for (Bike bike : bikes) {
            otherList.add(bike.getName());
        }
        // The extra row sits at index bikes.size(), which the click handler treats as the scan
        // entry.
        otherList.add("");
        bikeListAdapter = new DeviceAdapter(otherList);
        rv.setAdapter(bikeListAdapter);
        rv.addOnItemTouchListener(new RecyclerItemClickListener(activity, rv, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                popupWindow.dismiss();
                if (position < bikes.size()) {
                    // Re-picking the current bike only closes the popup.
                    if (currentBike.getBike_id() == bikes.get(position).getBike_id()) {
                        return;
                    }
                    currentBike = bikes.get(position);
                    AppPreferences.getInstance(activity).setDeviceId(currentBike.getBike_id());
                    titleTv.setText(currentBike.getName());
                    titleTv.setTextColor(ContextCompat.getColor(activity, R.color.bar_bg));
                    bleStatusTv.setText(R.string.ble_status_unlink);
                    bleStatusTv.setBackgroundColor(ContextCompat.getColor(activity, R.color.color_unlink));
                    startQueryTimer();
                    // A fresh track keeps the previous bike's last point from adding distance to
                    // the new bike.
                    trackPoints = new ArrayList<>();
                    ((HomeActivity) activity).setNotifying(false);
                    ((HomeActivity) activity).bindBike(currentBike);
                    refreshBikeView();
                } else {
                    // Without camera permission it only asks for it (request code 1); the user has
                    // to tap again once permission is granted.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1);
                    } else {
                        Intent intent = new Intent(activity, CaptureActivity.class);
                        startActivityForResult(intent, 7);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        })
        );
    }


    /**
     * Closes the loading dialog if one is open and clears it, so the next showDialog builds a new
     * one. Errors during dismiss are only logged.
     */
    public void dismissDialog() {
        try {
            if (progressDialog != null) {
                Log.w("", "");
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the time since the stored ride start, or 0 when none is stored (-1).
     */
    public String getElapsedTime() {
        long startTime = AppPreferences.getInstance(activity).getTime();
        String timeString;
        if (startTime == -1L) {
            timeString = "0";
        } else {
            long elapsed = new Date(System.currentTimeMillis()).getTime() - startTime;
            SimpleDateFormat format = new SimpleDateFormat("");
            // Formatting the duration as a date in GMT makes the fields count from zero instead of
            // shifting with the local time zone.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            timeString = format.format(new Date(elapsed));
        }
        return timeString;
    }

    /**
     * Passed to every Bluetooth write in this class; its a(int) only logs when the code is
     * nonzero.
     */
    private final i commandCallback = new i() {

        @Override
        public void a(final int code) {
            if (code != 0) {
                Log.w("", "");
            }
        }
    };

    /**
     * One parsed packet: head is the packet itself, and tail is the rest of the frame still to be
     * parsed.
     */
    private class Packet {
        String head;
        String tail;

        public String getHead() {
            return head;
        }

        public void setHead(String head) {
            this.head = head;
        }

        public String getTail() {
            return tail;
        }

        public void setTail(String tail) {
            this.tail = tail;
        }
    }

    /**
     * Receives the trip distance in metres and its value truncated to int.
     */
    public interface DistanceListener {
        void onDistanceChanged(double distance, int roundedDistance);
    }

    /**
     * Makes this fragment the click handler for the controls. The firmware-update buttons and
     * go_img are looked up by id here. titleLayout is given a second listener below, which
     * replaces this one, so title taps never reach onClick.
     */
    private void bindClickListeners() {
        bikeBtn.setOnClickListener(this);
        titleLayout.setOnClickListener(this);
        dataTv.setOnClickListener(this);
        navigationBtn.setOnClickListener(this);
        goStopImg.setOnClickListener(this);
        mainStopImg.setOnClickListener(this);
        lockImg.setOnClickListener(this);
        ringBtn.setOnClickListener(this);
        bikesBtn.setOnClickListener(this);
        keyImg.setOnClickListener(this);
        activity.findViewById(R.id.go_img).setOnClickListener(this);
        activity.findViewById(R.id.ota_begin).setOnClickListener(this);
        activity.findViewById(R.id.ota_stop).setOnClickListener(this);
        addImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGuide();
            }
        });

        // Title tap: when the title equals the literal compared here, it opens the scanner or asks
        // for camera permission; otherwise it opens the bike picker if any bike is cached.
        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleTv.getText().toString().equals("")) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1);
                    } else {
                        Intent intent = new Intent(activity, CaptureActivity.class);
                        startActivityForResult(intent, 7);
                    }
                } else {
                    if (bikes.size() > 0) {
                        showBikePicker();
                    }
                }
            }
        });
    }

    /**
     * Builds the on-screen guide with one a(view, layout, ...) call per highlighted control, in
     * the order listed, then calls f(). The add button runs this again, so the chain is rebuilt
     * from the current key, lock and data state each time.
     */
    private void showGuide() {
        guideHighlight = new zhy.com.highlight.a_2(activity)
                .a(false)
                .d()
                .a(keyImg, R.layout.view_guide_key, new zhy.com.highlight.b.d(10.0F),
                        new zhy.com.highlight.c.b(5.0F, 5.0F, 20.0F))
                .a(titleLayout, R.layout.view_guide_1, new zhy.com.highlight.b.b(10.0F),
                        new zhy.com.highlight.c.b(5.0F, 5.0F, 20.0F))
                .a(addImg, R.layout.view_guide_2, new zhy.com.highlight.b.b(10.0F),
                        new zhy.com.highlight.c.b(5.0F, 5.0F, 20.0F))
                .a(bikeBtn, R.layout.view_guide_3, new zhy.com.highlight.b.b(10.0F),
                        new zhy.com.highlight.c.b(5.0F, 5.0F, 20.0F))
                .a(ringBtn, R.layout.view_guide_4, new zhy.com.highlight.b.b(10.0F),
                        new zhy.com.highlight.c.b(5.0F, 5.0F, 20.0F))
                .a(dataTv, R.layout.view_guide_5, new zhy.com.highlight.b.b(10.0F),
                        new zhy.com.highlight.c.b(5.0F, 5.0F, 20.0F))
                .a(navigationBtn, R.layout.view_guide_6, new zhy.com.highlight.b.b(10.0F),
                        new zhy.com.highlight.c.b(5.0F, 5.0F, 20.0F))
                .a(bikesBtn, R.layout.view_guide_7, new zhy.com.highlight.b.c(),
                        new zhy.com.highlight.c.b(5.0F, 5.0F, 20.0F))
                .a(new zhy.com.highlight.a.a.a_2() {
                    @Override
                    public void a() {
                        guideHighlight.e();
                    }
                }).a(new zhy.com.highlight.a.a.d() {
                    @Override
                    public void a() {

                    }
                }).a(new zhy.com.highlight.a.a.e() {
                    @Override
                    public void a(zhy.com.highlight.e.a viewPosInfo) {
                    }
                })
                .a(new zhy.com.highlight.a.a.c() {
                    @Override
                    public void a(zhy.com.highlight.e.a viewPosInfo, View tipView, View bottomView) {

                    }
                });

        // In mode 0 the guide adds the go button while locked, or the lock button while unlocked.
        if (keyMode == 0) {
            if (isLocked){
                guideHighlight.a(goImg, R.layout.view_guide_8, new e(20.0F),
                        new zhy.com.highlight.c.b(5.0F, 5.0F, 20.0F));
            }else {
                guideHighlight.a(lockImg, R.layout.view_guide_12, new e(20.0F),
                        new zhy.com.highlight.c.b(5.0F, 5.0F, 20.0F));
            }
        }
        // The data rows are added only when they are expanded, so that they are visible.
        if (dataExpanded) {
            LinearLayout goLayout1 = activity.findViewById(R.id.layout_1_go);
            LinearLayout mainLayout1 = activity.findViewById(R.id.layout_1_main);
            LinearLayout goLayout2 = activity.findViewById(R.id.layout_2_go);
            LinearLayout mainLayout2 = activity.findViewById(R.id.layout_2_main);
            LinearLayout goLayout3 = activity.findViewById(R.id.layout_3_go);
            LinearLayout mainLayout3 = activity.findViewById(R.id.layout_3_main);
            guideHighlight.a(goLayout1, R.layout.view_guide_9, new e(10.0F),
                    new zhy.com.highlight.c.b(5.0F, 5.0F, 20.0F))
                    .a(mainLayout1, R.layout.view_guide_9, new e(10.0F),
                            new zhy.com.highlight.c.b(5.0F, 5.0F, 20.0F))
                    .a(goLayout2, R.layout.view_guide_10, new e(10.0F),
                            new zhy.com.highlight.c.b(5.0F, 5.0F, 20.0F))
                    .a(mainLayout2, R.layout.view_guide_10, new e(10.0F),
                            new zhy.com.highlight.c.b(5.0F, 5.0F, 20.0F))
                    .a(goLayout3, R.layout.view_guide_11, new e(10.0F),
                            new zhy.com.highlight.c.b(5.0F, 5.0F, 20.0F))
                    .a(mainLayout3, R.layout.view_guide_11, new zhy.com.highlight.b.c(),
                            new zhy.com.highlight.c.b(5.0F, 5.0F, 20.0F));
        }
        guideHighlight.f();
    }

    // Splits the payload into length-prefixed packets, each followed by the rest of the frame
    private void handleHomeResponse(String hexString) {
        // Byte 1 of the frame (characters 2 to 4) gives the payload length in bytes, and the
        // payload starts at character 6. A length of 0A takes characters 6 to 26.
        String fullIx = hexString.substring(6, Integer.parseInt(hexString.substring(2, 4), 16) * 2 + 6);
        List<Packet> packets = new ArrayList<>();
        packets.add(parsePacket(fullIx));

        // Keeps parsing from the previous tail until a packet leaves nothing behind, then
        // dispatches every packet in order.
        int i = 1;
        while (true) {
            String nextIx = packets.get(i - 1).getTail();
            if (nextIx.equals("")) {
                handlePackets(packets);
                return;
            }
            Packet tempPacket = parsePacket(nextIx);
            packets.add(tempPacket);
            if (tempPacket.getTail().equals("")) {
                break;
            }
            i++;
        }
        handlePackets(packets);
    }

    /**
     * A packet is an id byte, a length byte and that many data bytes, so its head is (length + 2)
     * × 2 hex characters. The four-character types in handlePackets include this length byte: 2024
     * is id 20 with 0x24 = 36 data bytes, a 76-character head.
     */
    private Packet parsePacket(String ix) {
        int headLen = (Integer.parseInt(ix.substring(2, 4), 16) + 2) * 2;
        Packet tempPacket = new Packet();
        tempPacket.setHead(ix.substring(0, headLen));
        tempPacket.setTail(ix.substring(headLen));
        return tempPacket;
    }

}
