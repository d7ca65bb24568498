/*
 * The app's saved settings in one SharedPreferences file: login token, phone and password, the
 * selected bike and its BLE address, key and UUIDs, and the ride start time. Unset strings read
 * as "", an unset bike id as -1 and an unset time as -1L.
 */
package com.pelletia.woqu.http.okhttp.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private static AppPreferences instance;
    private final Context context;
    private final SharedPreferences prefs;

    private AppPreferences(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("woqu_prefs", Context.MODE_PRIVATE);
    }

    /**
     * One instance per application; a new application (e.g. a fresh test run) gets a new one.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AppPreferences(app);
        }
        return instance;
    }

    private String getString(String key) {
        return prefs.getString(key, "");
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getToken() {
        return getString("token");
    }

    public void setToken(String token) {
        putString("token", token);
    }

    public String getPhone() {
        return getString("phone");
    }

    public void setPhone(String phone) {
        putString("phone", phone);
    }

    public String getUserPwd() {
        return getString("userPwd");
    }

    public void setUserPwd(String userPwd) {
        putString("userPwd", userPwd);
    }

    // -1 means no bike selected.
    public int getDeviceId() {
        return prefs.getInt("deviceId", -1);
    }

    public void setDeviceId(int deviceId) {
        prefs.edit().putInt("deviceId", deviceId).apply();
    }

    // The bike's BLE MAC address without colons.
    public String getBleToken() {
        return getString("bleToken");
    }

    public void setBleToken(String bleToken) {
        putString("bleToken", bleToken);
    }

    // The bike's AES key as hex.
    public String getSecret() {
        return getString("secret");
    }

    public void setSecret(String secret) {
        putString("secret", secret);
    }

    public String getService() {
        return getString("service");
    }

    public void setService(String service) {
        putString("service", service);
    }

    public String getCharacter() {
        return getString("character");
    }

    public void setCharacter(String character) {
        putString("character", character);
    }

    // Ride start time in ms; -1L means none stored.
    public long getTime() {
        return prefs.getLong("time", -1L);
    }

    public void setTime(long time) {
        prefs.edit().putLong("time", time).apply();
    }
}
