// Stand-in for the AMap 3D map SDK's CameraUpdate: one camera change, applied by AMap to its position.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {

    CameraPosition position;
    LatLng target;
    float zoom = Float.NaN;
    LatLngBounds bounds;
    int left, right, top, bottom;

    CameraUpdate() {
    }

    // The new camera position for a map view of the given size in pixels.
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (position != null) {
            return position;
        }
        if (bounds != null) {
            return fit(current, width - left - right, height - top - bottom);
        }
        return new CameraPosition(target != null ? target : current.target,
                Float.isNaN(zoom) ? current.zoom : zoom, current.tilt, current.bearing);
    }

    // Centres the bounds and takes the largest zoom (3 to 20) at which they fit the given pixels.
    private CameraPosition fit(CameraPosition current, int width, int height) {
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        LatLng center = new LatLng(Projection.latitudeOf((north + south) / 2),
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        float fitZoom = current.zoom;
        if (width > 0 && height > 0) {
            double scale = Math.min(width / Math.max(east - west, 1e-12), height / Math.max(south - north, 1e-12));
            fitZoom = (float) Math.max(3, Math.min(20, Math.log(scale / Projection.TILE_SIZE) / Math.log(2)));
        }
        return new CameraPosition(center, fitZoom, current.tilt, current.bearing);
    }
}
