// Stand-in for the AMap search SDK's RouteSearch (obfuscated as i.t): answers a route query asynchronously
// on the main thread, code 1000, with one straight path from start to end.
package com.amap.api.services.i;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public class t {

    // FromAndTo: the route's start and end.
    public static class c {

        private final com.amap.api.services.core.a from;
        private final com.amap.api.services.core.a to;

        public c(com.amap.api.services.core.a from, com.amap.api.services.core.a to) {
            this.from = from;
            this.to = to;
        }
    }

    // OnRouteSearchListener: bus, drive, walk and (the one answered) the app's route query.
    public interface d {
        void a(b result, int code);

        void a(g result, int code);

        void a(n result, int code);

        void a(z result, int code);
    }

    // The route query: start and end, and a mode (not kept: every answer is a straight path).
    public static class f {

        private final c fromAndTo;

        public f(c fromAndTo, int mode) {
            this.fromAndTo = fromAndTo;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private d listener;

    public t(Context context) {
    }

    public void a(d listener) {
        this.listener = listener;
    }

    public void a(final f query) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    c points = query.fromAndTo;
                    listener.a(new z(points.from, points.to,
                            Collections.singletonList(new y(points.from, points.to))), 1000);
                }
            }
        });
    }
}
