/*
 * Stand-in for the Amap location SDK's fix (not served by any registry): an android.location.Location
 * with an error code (0 = a usable fix) and its text.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private final int errorCode;
    private final String errorInfo;

    public AMapLocation(Location location) {
        super(location);
        errorCode = 0;
        errorInfo = "success";
    }

    public AMapLocation(int errorCode, String errorInfo) {
        super("");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    /** The stand-in has no geocoder, so no street address is known. */
    public String getAddress() {
        return "";
    }
}
