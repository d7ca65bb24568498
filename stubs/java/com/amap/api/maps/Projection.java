// Stand-in for the AMap 3D map SDK's Projection: Web Mercator maths between points and the map view's pixels.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {

    static final double TILE_SIZE = 256;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    // The camera target sits at the view's centre; tilt and bearing are not modelled.
    public Point toScreenLocation(LatLng point) {
        double scale = TILE_SIZE * Math.pow(2, camera.zoom);
        double x = width / 2.0 + (worldX(point.longitude) - worldX(camera.target.longitude)) * scale;
        double y = height / 2.0 + (worldY(point.latitude) - worldY(camera.target.latitude)) * scale;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    // Position across the world map, 0 (180W) to 1 (180E).
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    // Position down the world map, 0 (north edge) to 1 (south edge).
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOf(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
