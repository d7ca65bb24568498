// Stand-in for the AMap location SDK's AMapLocation: an Android Location with an error code and an address.
// The address is the point's coordinates as text; toString carries it as "#address=...#".
package com.amap.api.location;

import android.location.Location;

import java.util.Locale;

public class AMapLocation extends Location {

    private final int errorCode;
    private final String errorInfo;

    // A good fix.
    AMapLocation(Location fix) {
        super(fix);
        errorCode = 0;
        errorInfo = "success";
    }

    // No fix: errorCode is not 0.
    AMapLocation(int errorCode, String errorInfo) {
        super("lbs");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    @Override
    public String toString() {
        return "latitude=" + getLatitude() + "#longitude=" + getLongitude()
                + "#address=" + String.format(Locale.US, "%.6f, %.6f", getLatitude(), getLongitude())
                + "#errorCode=" + errorCode + "#errorInfo=" + errorInfo + "#";
    }
}
