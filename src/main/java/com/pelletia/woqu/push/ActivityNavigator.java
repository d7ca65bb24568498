/*
 * Each method builds one explicit Intent for a target screen, attaches the extras under the keys
 * that screen reads, and starts it from the given Activity. Because the caller is an Activity, no
 * new-task flag is needed. No flags are set, so the calling screen stays on the back stack beneath
 * the new one. Screens that take only a bike id share openWithBike, which puts the id under
 * "bike_id"; renaming a key here must be matched in the target screen.
 */
package com.pelletia.woqu.push;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pelletia.woqu.activity.AboutActivity;
import com.pelletia.woqu.activity.AlarmRecordActivity;
import com.pelletia.woqu.activity.AlarmSetActivity;
import com.pelletia.woqu.activity.BikeDetailActivity;
import com.pelletia.woqu.activity.BikesActivity;
import com.pelletia.woqu.activity.ChangePhoneActivity;
import com.pelletia.woqu.activity.DeviceBindActivity;
import com.pelletia.woqu.activity.DeviceDetailActivity;
import com.pelletia.woqu.activity.DeviceUnbindActivity;
import com.pelletia.woqu.activity.FeedbackActivity;
import com.pelletia.woqu.activity.FenceDetailActivity;
import com.pelletia.woqu.activity.FenceListActivity;
import com.pelletia.woqu.activity.ForgetPwdActivity;
import com.pelletia.woqu.activity.HistoryActivity;
import com.pelletia.woqu.activity.HomeActivity;
import com.pelletia.woqu.activity.InsuranceActivity;
import com.pelletia.woqu.activity.LoginActivity;
import com.pelletia.woqu.activity.RegisterActivity;
import com.pelletia.woqu.activity.UserActivity;

/**
 * Opens every screen with the extras that screen reads from its intent.
 */
public class ActivityNavigator {

    /**
     * Adds LoginActivity on top without clearing anything, so pressing back returns to the caller.
     */
    public static void openLogin(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    public static void openHome(Activity activity) {
        activity.startActivity(new Intent(activity, HomeActivity.class));
    }

    public static void openRegister(Activity activity) {
        activity.startActivity(new Intent(activity, RegisterActivity.class));
    }

    public static void openForgetPwd(Activity activity) {
        activity.startActivity(new Intent(activity, ForgetPwdActivity.class));
    }

    /** Agreement pages are shown by the browser. */
    public static void openProtocol(Activity activity, String url) {
        // An implicit intent with no target class: Android picks an app that can view the URI, and
        // startActivity throws ActivityNotFoundException if none can.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openBikeDetail(Activity activity, int bikeId, String bikeName) {
        // Sends both "bike_id" and "bike_name", unlike the bike-only screens that go through
        // openWithBike.
        activity.startActivity(new Intent(activity, BikeDetailActivity.class)
                .putExtra("bike_id", bikeId).putExtra("bike_name", bikeName));
    }

    public static void openBikes(Activity activity) {
        activity.startActivity(new Intent(activity, BikesActivity.class));
    }

    public static void openDeviceDetail(Activity activity, int bikeId) {
        openWithBike(activity, DeviceDetailActivity.class, bikeId);
    }

    public static void openDeviceUnbind(Activity activity, int bikeId) {
        openWithBike(activity, DeviceUnbindActivity.class, bikeId);
    }

    /** scanResult is the text of the scanned QR code. */
    public static void openDeviceBind(Activity activity, String scanResult) {
        // The scanned text travels under "ecu_uuid" exactly as read, with no parsing here.
        activity.startActivity(new Intent(activity, DeviceBindActivity.class).putExtra("ecu_uuid", scanResult));
    }

    public static void openHistory(Activity activity, int bikeId) {
        openWithBike(activity, HistoryActivity.class, bikeId);
    }

    public static void openAlarmRecord(Activity activity, int bikeId) {
        openWithBike(activity, AlarmRecordActivity.class, bikeId);
    }

    public static void openAlarmSet(Activity activity, int bikeId) {
        openWithBike(activity, AlarmSetActivity.class, bikeId);
    }

    public static void openFenceList(Activity activity, int bikeId) {
        openWithBike(activity, FenceListActivity.class, bikeId);
    }

    /** type 1 creates a fence, type 2 edits the one in fenceJson ("" when none). */
    public static void openFenceDetail(Activity activity, int bikeId, int type, String fenceJson) {
        // All three extras are put on every call, including "fence" when type is 1.
        activity.startActivity(new Intent(activity, FenceDetailActivity.class)
                .putExtra("bike_id", bikeId).putExtra("type", type).putExtra("fence", fenceJson));
    }

    public static void openInsurance(Activity activity) {
        activity.startActivity(new Intent(activity, InsuranceActivity.class));
    }

    public static void openUser(Activity activity, String userJson) {
        // The profile travels as a JSON string under "json", not as a parcelable object.
        activity.startActivity(new Intent(activity, UserActivity.class).putExtra("json", userJson));
    }

    public static void openAbout(Activity activity) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }

    public static void openFeedback(Activity activity) {
        activity.startActivity(new Intent(activity, FeedbackActivity.class));
    }

    /** The new phone comes back in the result's "phone" extra. */
    public static void openChangePhone(Activity activity, int requestCode) {
        // Started for a result, so the caller receives it in onActivityResult with this
        // requestCode; with startActivity the phone could not come back.
        activity.startActivityForResult(new Intent(activity, ChangePhoneActivity.class), requestCode);
    }

    private static void openWithBike(Activity activity, Class<?> screen, int bikeId) {
        // Shared by every screen that needs just a bike id, so they all read it under the same
        // "bike_id" key.
        activity.startActivity(new Intent(activity, screen).putExtra("bike_id", bikeId));
    }
}
