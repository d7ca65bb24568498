/*
 * Each test builds its own input and asserts on what an app helper class returns. Robolectric
 * supplies the Android parts those helpers touch: the application context for the preferences, and
 * the toast and main-looper shadows for server messages. The tests share no state. The only
 * ordering is inside the server-message test, where each toast is read right after the call that
 * shows it.
 */
package com.pelletia.woqu.rules;

import android.app.Application;

import com.amap.api.maps.model.LatLng;
import com.pelletia.woqu.http.okhttp.preferences.AppPreferences;
import com.pelletia.woqu.model.Extra;
import com.pelletia.woqu.model.Price;
import com.pelletia.woqu.pay.PayResult;
import com.pelletia.woqu.util.CoordTransform;
import com.pelletia.woqu.util.NotificationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules of our own small classes: saved-setting defaults, coordinates, pay result, sort orders, server messages. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void unsetPreferencesReadAsDefaults() {
        // Robolectric gives each test a fresh application, so nothing has been saved yet and every
        // getter must fall back to its default.
        AppPreferences p = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // All seven string settings must read as the empty string, not null, when unset.
        for (String s : Arrays.asList(p.getToken(), p.getPhone(), p.getUserPwd(), p.getBleToken(),
                p.getSecret(), p.getService(), p.getCharacter())) {
            assertEquals("", s);
        }
        // The numeric settings use -1 as their unset value rather than 0. The -1L literal makes
        // the time check compare as long.
        assertEquals(-1, p.getDeviceId());
        assertEquals(-1L, p.getTime());
    }

    @Test
    public void gcjOffsetInChinaRoundTripsAndOutsideIsLeftAsIs() {
        LatLng wgs = new LatLng(39.9087, 116.3975);
        // The null first argument shows that the conversion needs no context for a point inside
        // China.
        LatLng gcj = CoordTransform.convertFromGps(null, wgs);
        // The map offset in Beijing is hundreds of metres.
        assertTrue(Math.abs(gcj.longitude - wgs.longitude) > 0.003);
        // Converting back is checked only to within 5e-6 degrees, so the reverse conversion is
        // allowed to be approximate.
        com.amap.api.services.core.a back = CoordTransform.gcjToWgs84(gcj.latitude, gcj.longitude);
        assertEquals(wgs.latitude, back.b(), 5e-6);   // ~0.5 m
        assertEquals(wgs.longitude, back.a(), 5e-6);

        // A point outside China must pass through both conversions unchanged, which is why the
        // delta here is 0.
        LatLng london = CoordTransform.convertFromGps(null, new LatLng(51.5007, -0.1246));
        assertEquals(51.5007, london.latitude, 0);
        assertEquals(-0.1246, london.longitude, 0);
        com.amap.api.services.core.a same = CoordTransform.gcjToWgs84(51.5007, -0.1246);
        assertEquals(51.5007, same.b(), 0);
        assertEquals(-0.1246, same.a(), 0);
    }

    @Test
    public void payResultReadsStatusWhereverItStands() {
        // The status comes first here, and the result part holds quotes and an equals sign inside
        // its braces. The parser must still take only the text inside the braces after
        // resultStatus=.
        assertEquals("9000", new PayResult("resultStatus={9000};result={partner=\"1\"&sign=\"x=\"};memo={}").getResultStatus());
        // The status comes last here, after the memo and an empty result, so its position in the
        // string must not matter.
        assertEquals("6001", new PayResult("memo={用户取消};result={};resultStatus={6001}").getResultStatus());
        // Empty braces give an empty status, while a missing resultStatus key gives null (next
        // line). Callers can therefore tell "absent" from "empty".
        assertEquals("", new PayResult("resultStatus={};memo={}").getResultStatus());
        assertNull(new PayResult("memo={}").getResultStatus());
    }

    @Test
    public void pricesSortCheapestFirstAndTrackPointsFastestFirst() {
        List<Price> prices = new ArrayList<>();
        for (int amount : new int[]{120, 30, 60}) {
            Price p = new Price();
            p.setAmount(amount);
            prices.add(p);
        }
        // AmountComparator sorts ascending, so 120, 30, 60 becomes 30, 60, 120.
        prices.sort(new Price.AmountComparator());
        assertEquals(Arrays.asList(30, 60, 120), prices.stream().map(Price::getAmount).toList());

        List<Extra> points = new ArrayList<>();
        for (int speed : new int[]{12, 35, 0, 20}) {
            Extra e = new Extra();
            e.setSpeed(speed);
            points.add(e);
        }
        // SpeedComparator sorts descending, so 12, 35, 0, 20 becomes 35, 20, 12, 0, with a speed
        // of 0 last.
        points.sort(new Extra.SpeedComparator());
        assertEquals(Arrays.asList(35, 20, 12, 0), points.stream().map(Extra::getSpeed).toList());
    }

    @Test
    public void serverMessageShowsJsonMessageOrPlainText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // For a JSON reply, the toast shows the message field, not the status number.
        NotificationHandler.handleServerMessage(app, "{\"status\":400001,\"message\":\"请填写反馈内容\"}");
        assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
        // A reply that is not JSON is shown as the toast text unchanged.
        NotificationHandler.handleServerMessage(app, "Bad Gateway");
        assertEquals("Bad Gateway", ShadowToast.getTextOfLatestToast());
        // A JSON reply without a message shows nothing.
        NotificationHandler.handleServerMessage(app, "{\"status\":500}");
        // The count is still 2 after three calls, which proves the JSON reply without a message
        // showed no toast.
        assertEquals(2, ShadowToast.shownToastCount());

        // From a worker thread (a reply handler) it still reaches the main thread.
        Thread worker = new Thread(() -> NotificationHandler.handleServerMessage(app, "{\"message\":\"已解绑\"}"));
        // Joining the worker makes sure its call has run before idleMainLooper executes whatever
        // it queued on the main looper. Only after that is the latest toast read.
        worker.start();
        worker.join();
        ShadowLooper.idleMainLooper();
        assertEquals("已解绑", ShadowToast.getTextOfLatestToast());
    }
}
