/*
 * Stand-in for the Amap location SDK's listener (not served by any registry).
 */
package com.amap.api.location;

public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
