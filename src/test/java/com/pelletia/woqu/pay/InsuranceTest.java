/*
 * Drives the insurance purchase screen end to end against the test server and checks what it shows
 * and which recharge orders the server stores. Each test signs in, sets the current device id in
 * prefs, starts InsuranceActivity, and waits until the price list's RecyclerView has laid out rows
 * before tapping anything. Pay outcomes come from the Alipay SDK's PayTask, which one test
 * replaces with a Robolectric shadow, and from the server, whose lock the third test holds to keep
 * the price list from arriving. Orders are read straight from the server object as a snapshot
 * taken under the same lock.
 */
package com.pelletia.woqu.pay;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.pelletia.woqu.AppTestBase;
import com.pelletia.woqu.R;
import com.pelletia.woqu.activity.BikeDetailActivity;
import com.pelletia.woqu.activity.InsuranceActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InsuranceTest extends AppTestBase {

    /** Test-only billing answer: the payment went through. */
    @Implements(PayTask.class)
    public static class PaidPayTask {
        @Implementation
        protected String pay(String orderInfo, boolean showLoading) {
            // A fixed pay result string, so no SDK screen runs and the app goes straight to
            // parsing it; with this shadow the test expects the success toast.
            return "resultStatus={9000};result={};memo={}";
        }
    }

    /** Job 35: from bike detail; prices cheapest first, the first selected, a tap selects another; Alipay pay is stored unpaid and answers 已取消支付. */
    @Test
    public void buysInsuranceWithAlipayLeftUnpaid() throws Exception {
        signIn();
        prefs().setDeviceId(1);
        // The URLs collected here are checked at the end of the test by assertAllHttps.
        List<HttpUrl> named = recordNamedUrls();
        BikeDetailActivity detail = start(BikeDetailActivity.class,
                new Intent(app, BikeDetailActivity.class).putExtra("bike_id", 1).putExtra("bike_name", "小蓝"));
        detail.findViewById(R.id.buy_btn).performClick();
        InsuranceActivity insurance = start(InsuranceActivity.class, justStarted());
        RecyclerView prices = insurance.findViewById(R.id.insurance_rv);
        // A row exists only once the price list has arrived and been laid out, so waiting for row
        // 1 means both prices are shown.
        waitFor(() -> row(prices, 1) != null);
        assertEquals("3个月", text(row(prices, 0), R.id.insurance_time));
        assertEquals("6个月", text(row(prices, 1), R.id.insurance_time));
        assertEquals("￥55", text(row(prices, 1), R.id.insurance_money));
        // Nothing was tapped yet, so the first, cheapest price starts selected.
        assertTrue(selected(row(prices, 0)));
        row(prices, 1).performClick();
        // Gives the click time to redraw the rows before their colours are compared.
        idle(100);
        assertFalse(selected(row(prices, 0)));
        assertTrue(selected(row(prices, 1)));
        // Alipay is the chosen channel by default, and the WeChat option is hidden on this path.
        assertEquals(R.drawable.ic_pay_yes, drawableId(insurance, R.id.ali_ispay));
        assertEquals(View.GONE, insurance.findViewById(R.id.layout_wechat).getVisibility());

        insurance.findViewById(R.id.buy_btn).performClick();
        waitFor(() -> "已取消支付".equals(toast()));
        JSONArray orders = orders();
        assertEquals(1, orders.size());
        JSONObject order = orders.getJSONObject(0);
        assertEquals("alipay", order.getString("channel"));
        assertEquals(6, order.getIntValue("duration"));
        // The order amount is 100 times the shown price: ￥55 gives 5500. Duration 6 matches the
        // tapped 6个月 row.
        assertEquals(5500, order.getIntValue("amount"));
        assertEquals(1, order.getIntValue("bike_id"));
        assertFalse(order.getBooleanValue("paid"));
        assertAllHttps(named);
    }

    /** A payment the billing service confirms shows 支付成功. */
    @Test
    @Config(shadows = PaidPayTask.class, instrumentedPackages = "com.alipay.sdk.app")
    public void confirmedPaymentShowsSuccess() throws Exception {
        signIn();
        prefs().setDeviceId(1);
        InsuranceActivity insurance = start(InsuranceActivity.class);
        waitFor(() -> row(insurance.findViewById(R.id.insurance_rv), 0) != null);
        insurance.findViewById(R.id.buy_btn).performClick();
        waitFor(() -> "支付成功".equals(toast()));
        // No row was tapped, so the default first row, 3个月, gives duration 3.
        assertEquals(3, orders().getJSONObject(0).getIntValue("duration"));
    }

    /**
     * Pay before the prices have come, or with no current bike: a toast and no order. WeChat
     * chosen: the order is made and WeChat declines, nothing shown.
     */
    @Test
    public void noBikeSendsNothingAndWeChatDeclines() throws Exception {
        signIn();
        prefs().setDeviceId(1);
        InsuranceActivity early;
        // The server answers nothing (the price list included) while its lock is held.
        synchronized (server) {
            early = start(InsuranceActivity.class);
            early.findViewById(R.id.buy_btn).performClick();
            // The buy tap comes before the price list has arrived, so the screen answers with this
            // toast and sends no order.
            assertEquals("充值失败", toast());
        }
        waitFor(() -> row(early.findViewById(R.id.insurance_rv), 0) != null);
        assertEquals(0, orders().size());

        prefs().setDeviceId(-1);
        InsuranceActivity insurance = start(InsuranceActivity.class);
        waitFor(() -> row(insurance.findViewById(R.id.insurance_rv), 0) != null);
        insurance.findViewById(R.id.buy_btn).performClick();
        // There is no event to wait for when nothing should be sent, so the test idles long enough
        // for a request to have gone out before checking that none did.
        idle(500);
        assertEquals("充值失败", toast());
        assertEquals(0, orders().size());

        prefs().setDeviceId(2);
        insurance.findViewById(R.id.layout_wechat).performClick();
        assertEquals(R.drawable.ic_pay_yes, drawableId(insurance, R.id.wechat_ispay));
        assertEquals(R.drawable.ic_pay_no, drawableId(insurance, R.id.ali_ispay));
        // Clears earlier toasts so the null check below sees only what the WeChat payment
        // produced.
        ShadowToast.reset();
        insurance.findViewById(R.id.buy_btn).performClick();
        waitFor(() -> orders().size() == 1);
        idle(500);
        assertEquals("wechat", orders().getJSONObject(0).getString("channel"));
        assertNull(toast());
    }

    /**
     * Returns null while the position has no laid-out view holder, which the waits use as "not
     * loaded yet".
     */
    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** A selected price is drawn in white on blue. */
    private static boolean selected(View row) {
        return ((TextView) row.findViewById(R.id.insurance_time)).getCurrentTextColor() == 0xFFFFFFFF;
    }

    private static int drawableId(Activity activity, int id) {
        // Robolectric records the resource id a drawable was loaded from, so the icon can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The server's recharge orders. */
    private JSONArray orders() {
        synchronized (server) {
            // The lock and the clone together give a snapshot, so the server can keep adding
            // orders while the test reads.
            return (JSONArray) ((JSONArray) field(server, "orders")).clone();
        }
    }
}
