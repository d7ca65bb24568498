// Stand-in for the AMap search SDK's point type (LatLonPoint, obfuscated as core.a): a() is the longitude,
// b() the latitude.
package com.amap.api.services.core;

public class a {

    private final double latitude;
    private final double longitude;

    public a(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    // Longitude.
    public double a() {
        return longitude;
    }

    // Latitude.
    public double b() {
        return latitude;
    }
}
