// Stand-in for BluetoothKit's BluetoothClient (BLE link to the bike): a plain replacement so the app's
// code runs under Robolectric. Open/closed follow Android's BluetoothAdapter; a search finds no bike,
// a connect fails and every GATT request reports failure. Callbacks run on the main thread.
// HomeActivity calls it by its obfuscated names (a/b/c), DeviceFragment by its plain ones.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothClient {
    private static final int REQUEST_FAILED = -1;
    private static final int STATUS_DEVICE_DISCONNECTED = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<com.inuker.bluetooth.library.a.a.b> stateListeners = new ArrayList<>();
    private com.inuker.bluetooth.library.d.c.b searching;

    // Ends the running search when its time is up, having found nothing.
    private final Runnable searchStopped = new Runnable() {
        @Override
        public void run() {
            com.inuker.bluetooth.library.d.c.b response = searching;
            searching = null;
            response.b();
        }
    };

    public BluetoothClient(Context context) {
    }

    // write: there is no link to a bike, so the write fails.
    public void write(String mac, UUID service, UUID character, byte[] value,
                      final com.inuker.bluetooth.library.a.d.i response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                response.a(REQUEST_FAILED);
            }
        });
    }

    public void a(String mac, UUID service, UUID character, byte[] value, com.inuker.bluetooth.library.a.d.i response) {
        write(mac, service, character, value, response);
    }

    public int getConnectStatus(String mac) {
        return STATUS_DEVICE_DISCONNECTED;
    }

    public int b(String mac) {
        return getConnectStatus(mac);
    }

    public boolean isBluetoothOpened() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean b() {
        return isBluetoothOpened();
    }

    // Once the adapter accepts the request, the state listeners hear the new state.
    public boolean openBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean accepted = adapter != null && adapter.enable();
        if (accepted) {
            postState(true);
        }
        return accepted;
    }

    public boolean c() {
        return openBluetooth();
    }

    public boolean closeBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean accepted = adapter != null && adapter.disable();
        if (accepted) {
            postState(false);
        }
        return accepted;
    }

    private void postState(final boolean opened) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (com.inuker.bluetooth.library.a.a.b listener : new ArrayList<>(stateListeners)) {
                    listener.a(opened);
                }
            }
        });
    }

    // registerBluetoothStateListener
    public void a(com.inuker.bluetooth.library.a.a.b listener) {
        stateListeners.add(listener);
    }

    // registerBluetoothBondListener: no bike ever bonds here.
    public void a(com.inuker.bluetooth.library.c.a.d listener) {
    }

    // search: a new search cancels the running one; it starts, runs its request's time and stops empty.
    public void a(com.inuker.bluetooth.library.d.g request, final com.inuker.bluetooth.library.d.c.b response) {
        a();
        searching = response;
        handler.post(new Runnable() {
            @Override
            public void run() {
                response.a();
            }
        });
        handler.postDelayed(searchStopped, request.getDuration());
    }

    // stopSearch: the running search, if any, is canceled.
    public void a() {
        final com.inuker.bluetooth.library.d.c.b response = searching;
        if (response != null) {
            searching = null;
            handler.removeCallbacks(searchStopped);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    response.c();
                }
            });
        }
    }

    // connect: no bike answers, so the connect fails.
    public void a(String mac, com.inuker.bluetooth.library.a.b.a options,
                  final com.inuker.bluetooth.library.a.d.a response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                response.a(REQUEST_FAILED, null);
            }
        });
    }

    // disconnect: nothing is connected.
    public void a(String mac) {
    }

    // register/unregisterConnectStatusListener: nothing connects, so no status change is reported.
    public void a(String mac, com.inuker.bluetooth.library.a.a.a listener) {
    }

    public void b(String mac, com.inuker.bluetooth.library.a.a.a listener) {
    }

    // requestMtu
    public void a(String mac, int mtu, final com.inuker.bluetooth.library.a.d.c response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                response.a(REQUEST_FAILED, null);
            }
        });
    }

    // notify
    public void a(String mac, UUID service, UUID character, final com.inuker.bluetooth.library.a.d.d response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                response.a(REQUEST_FAILED);
            }
        });
    }

    // unnotify
    public void a(String mac, UUID service, UUID character, final com.inuker.bluetooth.library.a.d.h response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                response.a(REQUEST_FAILED);
            }
        });
    }
}
