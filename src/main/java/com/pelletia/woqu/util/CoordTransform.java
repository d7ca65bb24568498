/*
 * Coordinates between WGS-84 (what the bike's GPS and the server use) and GCJ-02 (what the map
 * draws in China). convertFromGps is the standard GCJ-02 offset formula; gcjToWgs84 inverts it by
 * iteration to well under a millimetre, so a point sent back lands where it was drawn. Points
 * outside China are left as they are.
 */
package com.pelletia.woqu.util;

import android.content.Context;

import com.amap.api.maps.model.LatLng;

public class CoordTransform {
    // Krasovsky 1940 ellipsoid used by GCJ-02.
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    public static LatLng convertFromGps(Context context, LatLng gps) {
        double[] gcj = wgsToGcj(gps.latitude, gps.longitude);
        return new LatLng(gcj[0], gcj[1]);
    }

    public static com.amap.api.services.core.a gcjToWgs84(double lat, double lng) {
        double wgsLat = lat;
        double wgsLng = lng;
        for (int i = 0; i < 30; i++) {
            double[] gcj = wgsToGcj(wgsLat, wgsLng);
            double dLat = lat - gcj[0];
            double dLng = lng - gcj[1];
            wgsLat += dLat;
            wgsLng += dLng;
            if (Math.abs(dLat) < 1e-10 && Math.abs(dLng) < 1e-10) {
                break;
            }
        }
        return new com.amap.api.services.core.a(wgsLat, wgsLng);
    }

    // {lat, lng} in GCJ-02.
    private static double[] wgsToGcj(double lat, double lng) {
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[]{lat, lng};
        }
        double x = lng - 105.0;
        double y = lat - 35.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        double dLat = offsetLat(x, y) * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        double dLng = offsetLng(x, y) * 180.0 / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lat + dLat, lng + dLng};
    }

    private static double offsetLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double offsetLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
