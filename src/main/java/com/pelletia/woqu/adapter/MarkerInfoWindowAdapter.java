/*
 * Supplies a custom info window for AMap markers that shows the marker's title in the speed text
 * view. getInfoWindow first copies the marker's data into fields with readMarker and then builds
 * the view with buildView, so these two calls must run in that order. getInfoContents returns
 * null. The views are inflated from the application's base context.
 */
package com.pelletia.woqu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.pelletia.woqu.R;
import com.pelletia.woqu.application.JsApplication;

public class MarkerInfoWindowAdapter implements AMap.InfoWindowAdapter {
    private TextView speedView;
    private Context context;
    private LatLng position;
    /**
     * Passes the text from readMarker to buildView. It is replaced on every getInfoWindow call.
     */
    private String title;

    public MarkerInfoWindowAdapter() {
        this.context = JsApplication.getInstance().getBaseContext();
    }

    private View buildView() {
        // Inflated with no parent, because the map component hosts the returned view.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_infowindow, null);
        speedView = view.findViewById(R.id.max_speed_tv);
        speedView.setText(title);
        return view;
    }

    private void readMarker(Marker marker) {
        this.position = marker.getPosition();
        // An empty title is shown as "0". Any other title is shown unchanged.
        if (marker.getTitle().equals("")) {
            this.title = "0";
        } else {
            this.title = marker.getTitle();
        }
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        readMarker(marker);
        return buildView();
    }
}
