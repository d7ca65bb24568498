// Stand-in for the AMap search SDK's GeocodeSearch (obfuscated as d.d): answers a reverse-geocode query
// asynchronously on the main thread, code 1000, with the point's coordinates as text as the address.
package com.amap.api.services.d;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class d {

    // OnGeocodeSearchListener: a(c, code) answers a geocode, a(g, code) a reverse geocode.
    public interface a {
        void a(c result, int code);

        void a(g result, int code);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private a listener;

    public d(Context context) {
    }

    public void a(a listener) {
        this.listener = listener;
    }

    public void a(final f query) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    String text = String.format(Locale.US, "%.6f, %.6f", query.point.b(), query.point.a());
                    listener.a(new g(new e(text)), 1000);
                }
            }
        });
    }
}
