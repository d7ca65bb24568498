/*
 * Hosts the two-page main screen and drives the Bluetooth link to one bike whose MAC, key and
 * characteristic are kept in AppPreferences. bindBike saves a bike's token and secret;
 * registerBluetoothListeners and startSearch then scan until a device matching the MAC derived
 * from that token appears, and connectBike finds the characteristic whose UUID contains the token
 * and stores it. Notifications flow through notifyCallback: an A0 frame is answered by
 * sendAuthResponse with a CRC-checked, AES-encrypted timestamp, a 40/3108 frame goes to the
 * ResponseListener, and anything else is decrypted for the CarDataListener. The flags connected,
 * connecting, notifying and reconnectPending are shared between these callbacks and the lifecycle
 * methods. Callers must register the listener interfaces before Bluetooth events arrive.
 */
package com.pelletia.woqu.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.inuker.bluetooth.library.a.d.h;
import com.inuker.bluetooth.library.a.d.i;
import com.inuker.bluetooth.library.d.g;
import com.pelletia.woqu.R;
import com.pelletia.woqu.adapter.FragmentListPagerAdapter;
import com.pelletia.woqu.device.DeviceFragment;
import com.pelletia.woqu.device.UserFragment;
import com.pelletia.woqu.http.okhttp.preferences.AppPreferences;
import com.pelletia.woqu.model.Bike;
import com.pelletia.woqu.push.ActivityStack;
import com.pelletia.woqu.push.BluetoothClientHolder;
import com.pelletia.woqu.util.AesUtils;
import com.pelletia.woqu.util.Base64Decoder;
import com.pelletia.woqu.util.CrcUtils;
import com.pelletia.woqu.util.Logger;
import com.pelletia.woqu.util.ToastUtils;
import com.pelletia.woqu.view.ViewPagerSlide;

import devlight.io.library.ntb.NavigationTabBar;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HomeActivity extends BaseTitleActivity {
    /**
     * Time in ms of the last back press that showed the exit toast; starting at 0 means the first
     * press always shows the toast.
     */
    private long lastBackPressTime = 0;


    /**
     * True once the link reports status 16 or after the auth reply is written; startSearchOnUi
     * skips searching while it is set, and each teardown path clears it.
     */
    private boolean connected;
    private ReadyStateListener readyListener;
    private ScanStateListener scanListener;
    private ConnectionListener connectionListener;
    private BikeListener bikeListener;
    private HomeActivity.ResponseListener responseListener;
    /**
     * Keeps connectBike from starting a second connect while one is pending; it is set before the
     * connect call and cleared first thing in its callback.
     */
    private boolean connecting;
    private CarDataListener carDataListener;
    /**
     * True after a successful notify response; bindBike treats it as part of a live link, and the
     * failure, stop and disconnect paths reset it.
     */
    private boolean notifying;
    /**
     * Limits reconnection to one search per run of disconnects; it is set after the delayed search
     * is requested and cleared when status 16 arrives.
     */
    private boolean reconnectPending;
    /**
     * Every device the search reports, without duplicates; entries are only ever added, so the
     * list grows across searches.
     */
    private List<com.inuker.bluetooth.library.d.h> foundDevices = new ArrayList<>();

    /**
     * Requests all five PERMISSIONS with request code 1 if any single one is missing; the toast
     * shows only in that case, and nothing happens when all are granted.
     */
    public static void checkPermissions(Activity activity) {
        int hasCoarseLocationPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        int hasFineLocationPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int hasWriteExternalPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasReadExternalPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int hasPhoneStatePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);

        if (hasCoarseLocationPermission != PackageManager.PERMISSION_GRANTED
                || hasFineLocationPermission != PackageManager.PERMISSION_GRANTED
                || hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED
                || hasReadExternalPermission != PackageManager.PERMISSION_GRANTED
                || hasPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity.getApplicationContext(), "没有权限,请手动开启定位权限", Toast.LENGTH_SHORT).show();
            //没有所需要的权限，调用此方法，会弹出对话框供用户选择
            ActivityCompat.requestPermissions(activity, PERMISSIONS, 1);
        }
    }

    /**
     * Static array set up at class load, so it is ready before checkPermissions first runs even
     * though it is declared after it.
     */
    private static String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initPager looks up the pager and the tab bar.
        setContentView(R.layout.activity_main);
        checkPermissions(this);
        initPager();
        ensureBluetoothEnabled();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.connected = false;
        String address = getMacAddress();
        UUID service = getServiceUuid();
        UUID character = getCharacteristicUuid();
        // Runs only with a bound bike: the client gets the stop-notify call with
        // notifyStopCallback, then the address, then the address with connectStatusListener. With
        // no token, getMacAddress returns an empty string and only the flag is cleared.
        if (!address.equals("") && !address.equals("")) {
            BluetoothClientHolder.getClient().a(address, service, character, notifyStopCallback);
            BluetoothClientHolder.getClient().a(address);
            this.connected = false;
            BluetoothClientHolder.getClient().b(address, connectStatusListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Case 2 has no break, so it runs on into case 1; codes other than 1 and 2 go to the
        // superclass a second time.
        switch (requestCode) {
            case 2:
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    }
                }
            case 1:
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 保存状态
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        this.connected = false;
        String address = getMacAddress();
        UUID service = getServiceUuid();
        UUID character = getCharacteristicUuid();
        // Same teardown as onDestroy; it only runs when a token is stored, since the MAC is built
        // from it.
        if (!address.equals("")) {
            BluetoothClientHolder.getClient().a(address, service, character, notifyStopCallback);
            BluetoothClientHolder.getClient().a(address);
            this.connected = false;
            BluetoothClientHolder.getClient().b(address, connectStatusListener);
        }
    }

    /**
     * Receives the result of the notify call made in connectBike, then each notified value.
     * Address, service and characteristic are re-read from preferences on every call rather than
     * cached, so a bindBike in between changes what is checked.
     */
    private final com.inuker.bluetooth.library.a.d.d notifyCallback = new com.inuker.bluetooth.library.a.d.d() {
        @Override
        public void a(int code) {
            String address = getMacAddress();
            UUID service = getServiceUuid();
            UUID character = getCharacteristicUuid();
            // Code 0 means success; the follow-up step passes 400 and mtuCallback to the client,
            // so readiness is reported only after that step completes.
            if (code == 0) {
                Log.w("ble", "mtu start");
                // Returns early when preferences were cleared meanwhile; notifying then stays
                // unchanged.
                if (address.equals("") || service == null || character == null) {
                    return;
                }
                BluetoothClientHolder.getClient().a(address, 400, mtuCallback);
                Log.w("ble", "notify REQUEST_SUCCESS");
                notifying = true;
            } else {
                scanListener.onScanState(false);
                readyListener.onReadyState(false);
                BluetoothClientHolder.getClient().a(address);
                BluetoothClientHolder.getClient().a(address, service, character, notifyStopCallback);
                notifying = false;
                int state = BluetoothClientHolder.getClient().b(address);
                if (state == 2) {
                }
                dismissDialog();
                Log.w("ble", "notify REQUEST_FAILED");
            }
        }

        @Override
        public void a(UUID service, UUID character, byte[] value) {
            UUID serviceUuid = getServiceUuid();
            UUID characterUuid = getCharacteristicUuid();
            String secret = getKey();
            // Only values from the stored service and characteristic are handled, and only once a
            // secret is saved; anything else is dropped without a log.
            if (!secret.equals("") && serviceUuid != null && characterUuid != null &&
                    service.equals(serviceUuid) && character.equals(characterUuid)) {
                String valueHex = com.inuker.bluetooth.library.e.c.a(value);
                String message = com.inuker.bluetooth.library.e.c.a(valueHex);
                // Decodes the stripped body as Base64 and renders it as uppercase hex; since hex
                // has no '$', "$A0" below can only match at the start, meaning the first decoded
                // byte is 0xA0.
                String base64Result = "$" + AesUtils.bytesToHexUpper(Base64Decoder.decode(message.replace("$", "").replace("!", "")));
                String body = message.replace("$", "").replace("!", "");
                // The same body decrypted with the stored hex secret and the shared iv; both
                // readings are computed for every frame because its type is not known yet.
                String result = "$" + AesUtils.decryptHex(AesUtils.hexToBytes(secret), body, HomeActivity.this.iv);

                Log.w("ble", "result:" + result + "    onNotify:" + com.inuker.bluetooth.library.e.c.a(value) + "    Base64:" + base64Result);
                // Checked in this order: auth frame first, then response frame; anything else
                // counts as car data and is decrypted again in sendCarCommand from the raw
                // message.
                if (base64Result.contains("$A0")) {
                    sendAuthResponse(base64Result.replace("$", ""));
                } else if (result.contains("$40") && result.contains("3108")) {
                    responseListener.onResponse(result);
                } else {
                    sendCarCommand(message);
                }
            }
        }
    };

    /**
     * On success with a full stored triple, reports ready to readyListener and then writes the two
     * bytes {1, 0} to the characteristic; a failure is only logged, so readyListener hears nothing
     * from this callback.
     */
    private final com.inuker.bluetooth.library.a.d.c mtuCallback = new com.inuker.bluetooth.library.a.d.c() {
        @Override
        public void a(int code, Integer data) {
            if (code == 0) {
                Log.w("ble", "request mtu success,mtu = " + data);
                String address = getMacAddress();
                UUID service = getServiceUuid();
                UUID character = getCharacteristicUuid();
                if (!(address.equals("") || service == null || character == null)) {
                    readyListener.onReadyState(true);
                    byte[] notification = {1, 0};
                    BluetoothClientHolder.getClient().a(address, service, character, notification, writeCallback);
                }
            } else {
                Log.w("ble", "request mtu failed");
            }
        }
    };
    private final com.inuker.bluetooth.library.a.d.e readCallback = new com.inuker.bluetooth.library.a.d.e() {
        @Override
        public void a(int code, byte[] data) {
            if (code == 0) {
                Log.w("ble", "读成功");
            } else {
                Log.w("ble", "读成功");
            }
        }
    };

    /**
     * Must be called before car data arrives, since sendCarCommand calls the listener without a
     * null check.
     */
    public void setCarDataListener(CarDataListener carDataListener) {
        this.carDataListener = carDataListener;
    }

    /**
     * Writes the two bytes {0, 55} first, then decrypts the frame body with the stored secret and
     * iv and hands the plaintext to carDataListener. With an empty secret the write still happens
     * but no data is delivered.
     */
    private void sendCarCommand(String message) {
        dismissDialog();
        String address = getMacAddress();
        UUID service = getServiceUuid();
        UUID character = getCharacteristicUuid();
        if (!address.equals("") && service != null && character != null) {
            byte[] command = {0, 55};

            BluetoothClientHolder.getClient().a(address, service, character, command, writeCallback);
            String body = message.replace("$", "").replace("!", "");
            String secret = getKey();
            if (!secret.equals("")) {
                String data = AesUtils.decryptHex(AesUtils.hexToBytes(secret), body, HomeActivity.this.iv);
                carDataListener.onCarData(data);
                Log.d("车辆数据:", data);
            }
        }
    }

    /**
     * Shared by every write in this class (the MTU step, the car-data reply and the auth reply);
     * it only logs, so callers never learn that a write failed.
     */
    private final i writeCallback = new i() {
        @Override
        public void a(int code) {
            if (code == 0) {
                Log.w("ble", "Home写入成功");
            } else {
                Log.w("ble", "Home写入失败");
            }
        }
    };
    /**
     * Completion of the stop-notify calls in the teardown and failure paths; only code 0 clears
     * notifying, so a failed stop leaves the flag as it was.
     */
    private final h notifyStopCallback = new h() {
        @Override
        public void a(int code) {
            if (code == 0) {
                Log.w("ble", "notify断开");
                notifying = false;
            }
        }
    };

    /**
     * Checks the CRC of an auth frame and answers with a timestamp frame encrypted under the
     * stored key. authHex must be at least 4 hex characters; for "0A1B2C3D" the payload is "0A1B"
     * and the CRC is "2C3D".
     */
    private void sendAuthResponse(String authHex) {
        String payload = authHex.substring(0, authHex.length() - 4);
        String receivedCrc = authHex.substring(authHex.length() - 4, authHex.length());
        byte[] bytes = AesUtils.hexToBytes(payload);
        //末尾4位为校验码，校验通过才回复时间戳
        if (AesUtils.bytesToHexString(CrcUtils.appendCrc16(CrcUtils.crc16(bytes, AesUtils.hexToBytes(payload).length))).toUpperCase().equals(receivedCrc.toUpperCase())) {
            long timeStamp = System.currentTimeMillis();
            StringBuilder template = new StringBuilder("");
            // Pads the millisecond time to 16 hex digits, one 8-byte field: 1000 ms gives "3e8",
            // %16s makes it 13 spaces plus "3e8", and the replace yields "00000000000003e8".
            String timeStampHex = String.format("%16s", Long.toHexString(timeStamp)).replaceAll(" ", "0");
            template.append("a014");//报文标识，数据域长度，指令码
            template.append("00").append("a4").append("08").append(timeStampHex);//时间戳
            template.append("a5").append("08").append(timeStampHex);//密钥等级，服务端时间
            template.append("00").append("000000000000");//设备状态，备用

            // The finished template is 60 hex characters, 30 bytes, before the CRC is appended:
            // 4+2+2+2+16 for the first group, 2+2+16 for the second, 2+12 for the last.
            byte[] response = AesUtils.hexToBytes(template.toString());
            String authMsg = AesUtils.bytesToHexString(CrcUtils.appendCrc16(response));//校验码拼接
            try {
                String address = getMacAddress();
                String initialAesKey = getKey();
                UUID service = getServiceUuid();
                UUID character = getCharacteristicUuid();
                if (!address.equals("") && !initialAesKey.equals("") && service != null && character != null) {
                    // The ciphertext hex is framed with '$' and '!', and the framed text is turned
                    // into bytes through stringToHex and hexToBytes before the write.
                    String timeResultEncrypted = "$" + AesUtils.encryptHex(AesUtils.hexToBytes(initialAesKey), authMsg, iv) + "!";

                    byte[] send = AesUtils.hexToBytes(AesUtils.stringToHex(timeResultEncrypted));
                    BluetoothClientHolder.getClient().a(address, service, character, send, writeCallback);
                    // connected is set as soon as the write is issued, before writeCallback
                    // reports any result.
                    connected = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When the client's b() check fails, closes any dialog and calls the client's c(); the outcome
     * is neither awaited nor checked.
     */
    private void ensureBluetoothEnabled() {
        if (!BluetoothClientHolder.getClient().b()) {
            dismissDialog();
            Log.w("ble", "手机蓝牙未开启");
            BluetoothClientHolder.getClient().c();
        }
    }

    /**
     * Registered by registerBluetoothListeners; on true it searches at once without the connected
     * check that startSearchOnUi makes, and on false it clears notifying and reports not ready.
     */
    private final com.inuker.bluetooth.library.a.a.b bluetoothStateListener = new com.inuker.bluetooth.library.a.a.b() {
        @Override
        public void a(boolean openOrClosed) {
            Log.w("ble", "手机蓝牙开启状态：" + openOrClosed);
            if (openOrClosed) {
                startSearch();
            } else {
                notifying = false;
                readyListener.onReadyState(false);
            }
        }
    };
    private final com.inuker.bluetooth.library.d.c.b searchListener = new com.inuker.bluetooth.library.d.c.b() {
        @Override
        public void a() {
            com.inuker.bluetooth.library.e.a_2.c("onSearchStarted");
        }

        @Override
        public void a(com.inuker.bluetooth.library.d.h device) {
            if (!foundDevices.contains(device)) {
                foundDevices.add(device);
            }
            String address = getMacAddress();
            if (device.a().toUpperCase().equals(address.toUpperCase())) {
                scanListener.onScanState(true);
                BluetoothClientHolder.getClient().a();
                Log.w("ble", "搜索到蓝牙" + device.a());
                connectBike();
            }
        }

        @Override
        public void b() {
            String address = getMacAddress();
            List<String> addressList = new ArrayList<>();
            for (com.inuker.bluetooth.library.d.h device : foundDevices) {
                addressList.add(device.a().toUpperCase());
            }
            com.inuker.bluetooth.library.e.a_2.c("onSearchStopped");
        }

        @Override
        public void c() {
            com.inuker.bluetooth.library.e.a_2.c("onSearchCanceled");
        }
    };
    private final com.inuker.bluetooth.library.c.a.d bondListener = new com.inuker.bluetooth.library.c.a.d() {
        @Override
        public void a(String address, int bondState) {
        }
    };
    /**
     * Registered after each successful connect. Status 16 counts as connected and any other value
     * as a disconnect.
     */
    private final com.inuker.bluetooth.library.a.a.a connectStatusListener = new com.inuker.bluetooth.library.a.a.a() {
        @Override
        public void a(String address, int status) {
            com.inuker.bluetooth.library.e.a_2.b(String.format("DeviceDetailActivity onConnectStatusChanged %d in %s",
                    status, Thread.currentThread().getName()));
            connected = (status == 16);

            if (connected) {
                dismissDialog();
                Log.w("ble", "设备连接");
                reconnectPending = false;
            } else {
                Log.w("ble", "设备断开");
                readyListener.onReadyState(false);
                // First disconnect since the last connect: waits 1 s on the callback's thread,
                // then asks for a search only if a token is still stored; later disconnects do
                // nothing until status 16 clears reconnectPending.
                if (!reconnectPending) {
                    try {
                        Thread.sleep(1000);
                        // The lock is this listener object, so overlapping disconnect callbacks
                        // update the flags one at a time.
                        synchronized (this) {
                            notifying = false;
                            if (!AppPreferences.getInstance(HomeActivity.this).getToken().equals("")) {
                                // startSearchOnUi posts to the UI thread and skips the search if
                                // connected became true during the wait.
                                HomeActivity.this.startSearchOnUi();
                            }
                            reconnectPending = true;
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };


    /**
     * Builds the two-page pager, Device first and User second, and opens on index 1, the User
     * page; a limit of 2 keeps both fragments alive.
     */
    private void initPager() {
        viewPager = findViewById(R.id.main_mypager);
        fragments = new ArrayList<>();

        fragments.add(DeviceFragment.newInstance());
        fragments.add(UserFragment.newInstance());
        pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(1);
        viewPager.setOffscreenPageLimit(2);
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

        getResources().getStringArray(R.array.default_preview);

        navigationTabBar = findViewById(R.id.ntb_horizontal);
        navigationTabBar.a(viewPager, 0);
        final ArrayList<NavigationTabBar.a> models = new ArrayList<>();
        models.add(
                new NavigationTabBar.a.a_2(
                        getResources().getDrawable(R.drawable.ic_home_unselected),
                        Color.parseColor("#ffffff")
                ).a(getResources().getDrawable(R.drawable.ic_home_selected))
                        .a("")

                        .b("")
                        .a()
        );
        models.add(
                new NavigationTabBar.a.a_2(
                        getResources().getDrawable(R.drawable.ic_user_unselected),
                        Color.parseColor("#ffffff")
                )
                        .a(getResources().getDrawable(R.drawable.ic_user_selected))

                        .a("")
                        .b("")

                        .a()
        );
        navigationTabBar.setModels(models);


        navigationTabBar.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Looks the model up by position, so the models list must stay in the same order
                // as fragments.
                final NavigationTabBar.a model = navigationTabBar.getModels().get(position);
                model.e();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // After 500 ms, calls d() on each tab model in turn, i * 100 ms apart: the first
        // immediately, the second 100 ms later.
        navigationTabBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < navigationTabBar.getModels().size(); i++) {
                    final NavigationTabBar.a model = navigationTabBar.getModels().get(i);
                    navigationTabBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            model.d();
                        }
                    }, i * 100);
                }
            }
        }, 500);
        setCallback(new BaseTitleActivity.Callback() {
        });

    }

    /**
     * Does nothing without a stored token, since the MAC comes from it; otherwise registers the
     * state and bond listeners and starts a search on the UI thread.
     */
    private void registerBluetoothListeners() {
        String bleAddress = getMacAddress();
        Log.w("ble", "mac：：" + bleAddress);
        if (!bleAddress.equals("")) {
            BluetoothClientHolder.getClient().a(bluetoothStateListener);
            BluetoothClientHolder.getClient().a(bondListener);
            startSearchOnUi();
        }
    }

    /**
     * Runs the check and the search on the UI thread whatever thread calls it; the check uses the
     * same client b() call as ensureBluetoothEnabled plus the connected flag.
     */
    private void startSearchOnUi() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BluetoothClientHolder.getClient().b() && !connected) {
                    startSearch();
                }
            }
        });

    }

    /**
     * Connects to the stored MAC one attempt at a time and, on success, picks the characteristic
     * whose UUID contains the BLE token, stores that pair and subscribes with notifyCallback. A
     * call made while connecting returns without doing anything.
     */
    private void connectBike() {
        final String bleAddress = getMacAddress();
        if (!connecting) {
            connecting = true;
            Log.w("ble", "connect start mac：" + bleAddress);
            if (!bleAddress.equals("")) {
                final String bleToken = getToken();
                com.inuker.bluetooth.library.a.b.a options = (new com.inuker.bluetooth.library.a.b.a.a_2()).a(3)
                        .c(5000).b(3).d(2000).a();
                BluetoothClientHolder.getClient().a(bleAddress, options, new com.inuker.bluetooth.library.a.d.a() {
                    @Override
                    public void a(int code, com.inuker.bluetooth.library.b.c profile) {
                        // Cleared before anything else so a failed connect can be retried by the
                        // next search.
                        connecting = false;
                        com.inuker.bluetooth.library.e.a_2.b(String.format("profile:\n%s", profile));
                        if (code == 0) {
                            BluetoothClientHolder.getClient().a(bleAddress, connectStatusListener);
                            Log.w("ble", "connect success  mNotify::" + notifying);
                            List<com.inuker.bluetooth.library.b.d> services = profile.a();
                            for (com.inuker.bluetooth.library.b.d service : services) {
                                List<com.inuker.bluetooth.library.b.a> characters = service.b();
                                for (com.inuker.bluetooth.library.b.a character : characters) {
                                    // Lowercases both sides so the token matches however it was
                                    // stored; every matching characteristic overwrites the stored
                                    // pair and starts its own notify thread, so the last match
                                    // wins in preferences.
                                    String uuid = character.a().toString().toLowerCase();
                                    if (uuid.contains(bleToken.toLowerCase())) {
                                        Log.w("ble", "uuid:" + uuid + "token:" + bleToken);
                                        final String serviceUuid = service.a().toString();
                                        final String characterUuid = character.a().toString();
                                        // Persisting the pair lets notifyCallback, mtuCallback and
                                        // the write paths find the characteristic later, as they
                                        // all read it from preferences.
                                        AppPreferences.getInstance(HomeActivity.this).setService(serviceUuid);
                                        AppPreferences.getInstance(HomeActivity.this).setCharacter(characterUuid);
                                        Log.w("ble", "notify start");
                                        byte[] notification = new byte[]{1, 0};

                                        // The notify call runs on a new thread rather than inside
                                        // the connect callback.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                BluetoothClientHolder.getClient().a(bleAddress, UUID.fromString(serviceUuid), UUID.fromString(characterUuid), notifyCallback);
                                            }
                                        }).start();
                                    }
                                }
                            }
                        } else {
                            // On a connect failure only readiness is reported; no retry is
                            // scheduled here.
                            readyListener.onReadyState(false);
                        }
                    }
                });
            }
        }
    }

    public interface ConnectionListener {
    }

    /**
     * Told true when the bound MAC is found and false when the notify step fails.
     */
    public interface ScanStateListener {
        void onScanState(boolean state);
    }

    public void setScanStateListener(ScanStateListener scanListener) {
        this.scanListener = scanListener;
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public interface BikeListener {
    }

    public void setBikeListener(BikeListener bikeListener) {
        this.bikeListener = bikeListener;
    }

    /**
     * Receives decrypted frames that contain both "$40" and "3108".
     */
    public interface ResponseListener {
        void onResponse(String result);
    }

    /**
     * Receives the decrypted body of each frame that is neither an auth nor a response frame.
     */
    public interface CarDataListener {
        void onCarData(String result);
    }

    public void setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    /**
     * True after the MTU step succeeds; false on notify failure, connect failure, disconnect or
     * Bluetooth turning off.
     */
    public interface ReadyStateListener {
        void onReadyState(boolean state);
    }

    public void setReadyStateListener(ReadyStateListener readyListener) {
        this.readyListener = readyListener;
    }

    /**
     * Rebinds when the bike's token differs from the stored one, the client's b(address) status is
     * not 2, or notifications are not active; otherwise the current link is kept and only the
     * dialog closes.
     */
    public void bindBike(Bike bike) {
        String address = getMacAddress();
        int status = 0;
        if (!address.equals("")) {
            status = BluetoothClientHolder.getClient().b(address);
        } else {
            dismissDialog();
        }

        // With no stored MAC, status stays 0, so the check always takes the rebind branch.
        if (!getToken().equals(bike.getToken()) || status != 2 || !notifying) {
            // These calls still use the old address, because the new token is saved only
            // afterwards.
            BluetoothClientHolder.getClient().a(address);
            connected = false;
            BluetoothClientHolder.getClient().b(address, connectStatusListener);
            // The token must be saved before registerBluetoothListeners, because getMacAddress
            // builds the MAC from it.
            AppPreferences appPreferences = AppPreferences.getInstance(this);
            appPreferences.setDeviceId(bike.getBike_id());
            appPreferences.setBleToken(bike.getToken());
            appPreferences.setSecret(bike.getSecret());
            registerBluetoothListeners();
        } else {
            dismissDialog();
        }
    }

    public boolean isNotifying() {
        return notifying;
    }

    public void setNotifying(boolean isNotifying) {
        notifying = isNotifying;
    }

    /**
     * Starts a scan with a request from g's builder and reports results to searchListener; it does
     * not check connected itself.
     */
    public void startSearch() {
        Logger.logWarn("ble:开始搜索蓝牙");
        g request = new g.a()
                .b(3000, 1)
                .a(3000, 1)
                .a();
        BluetoothClientHolder.getClient().a(request, searchListener);
    }

    /**
     * Inserts a colon after every two characters of the stored BLE token: "AABBCCDDEEFF" becomes
     * "AA:BB:CC:DD:EE:FF", with colons at indexes 2, 5, 8, 11 and 14 as the buffer grows. An empty
     * token yields an empty string, which callers treat as no bike bound.
     */
    public String getMacAddress() {
        String bleToken = AppPreferences.getInstance(this).getBleToken();
        StringBuffer stringBuffer = new StringBuffer(bleToken);//获取存储的bleToken，每两位插入冒号
        for (int i = 2; i < stringBuffer.length(); i += 3) {
            stringBuffer.insert(i, ':');
        }
        return stringBuffer.toString();
    }

    /**
     * Returns null for an empty stored value; a non-empty value that is not a valid UUID makes
     * UUID.fromString throw IllegalArgumentException.
     */
    public UUID getServiceUuid() {
        String serviceUuid = AppPreferences.getInstance(this).getService();
        return (!serviceUuid.equals("")) ? UUID.fromString(serviceUuid) : null;
    }

    public UUID getCharacteristicUuid() {
        String characterUuid = AppPreferences.getInstance(this).getCharacter();
        return (!characterUuid.equals("")) ? UUID.fromString(characterUuid) : null;
    }

    /**
     * The stored secret as a hex string; hexToBytes turns it into the AES key for every encrypt
     * and decrypt here.
     */
    public String getKey() {
        return AppPreferences.getInstance(this).getSecret();
    }

    /**
     * The same value getMacAddress formats into the MAC; connectBike also matches it against
     * characteristic UUIDs.
     */
    public String getToken() {
        return AppPreferences.getInstance(this).getBleToken();
    }

    /**
     * Fixed 16-byte IV used for every AES call in this class, in both directions.
     */
    public byte[] iv = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    private ViewPagerSlide viewPager;
    private List<Fragment> fragments;

    private FragmentListPagerAdapter pagerAdapter;

    private NavigationTabBar navigationTabBar;

    /**
     * Needs two back presses within 2 s to exit: a press at 0 ms shows the toast, one at 1500 ms
     * exits, but one at 2500 ms only shows the toast again. Other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Ignores key repeats, so holding the key counts as one press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (System.currentTimeMillis() - lastBackPressTime > 2 * 1000L) {
                lastBackPressTime = System.currentTimeMillis();
                ToastUtils.showToast(this, "再按一次退出程序");
            } else {
                ActivityStack.getInstance().exitApp(this);
                finish();
            }
            handled = true;
        }
        return handled;
    }
}
