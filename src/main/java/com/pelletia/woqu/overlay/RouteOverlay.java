package com.pelletia.woqu.overlay;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.a;
import com.amap.api.services.i.x;
import com.amap.api.services.i.y;
import com.pelletia.woqu.R;
import com.pelletia.woqu.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a searched route on the map: the path as one line from start to end, with a marker at
 * each end. The start marker is handed out so the caller can turn it with the compass.
 */
public class RouteOverlay {
    private final Context context;
    private final AMap aMap;
    private final List<LatLng> points = new ArrayList<>();
    private Polyline line;
    private Marker startMarker;
    private Marker endMarker;

    public RouteOverlay(Context context, AMap aMap, y path, a start, a end) {
        this.context = context;
        this.aMap = aMap;
        points.add(toLatLng(start));
        for (x step : path.getSteps()) {
            for (a point : step.getPolyline()) {
                points.add(toLatLng(point));
            }
        }
        points.add(toLatLng(end));
    }

    public void addToMap() {
        line = aMap.addPolyline(new PolylineOptions().addAll(points).width(10));
        startMarker = aMap.addMarker(marker(points.get(0), R.drawable.ic_begin_map).anchor(0.5f, 0.5f));
        endMarker = aMap.addMarker(marker(points.get(points.size() - 1), R.drawable.ic_location_map));
    }

    public void removeFromMap() {
        if (line != null) {
            line.remove();
            line = null;
        }
        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }
        if (endMarker != null) {
            endMarker.remove();
            endMarker = null;
        }
    }

    /** Moves the camera so the whole route shows, 50dp in from each side. */
    public void zoomToSpan() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            builder.include(point);
        }
        int padding = DensityUtil.dp2px(context, 50);
        aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(builder.build(), padding, padding, padding, padding));
    }

    public Marker getStartMarker() {
        return startMarker;
    }

    private MarkerOptions marker(LatLng position, int icon) {
        return new MarkerOptions().position(position)
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), icon)))
                .draggable(false).setFlat(false);
    }

    /** a() is the longitude, b() the latitude. */
    private static LatLng toLatLng(a point) {
        return new LatLng(point.b(), point.a());
    }
}
