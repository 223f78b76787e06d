/*
 * Stand-in for the Amap location SDK's client (not served by any registry): the position is the
 * phone's last known one from Android's LocationManager (GPS, else network), reported on the main
 * thread with error code 0; none known (or no permission) -> a non-zero error code.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void startLocation() {
        AMapLocation result;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) {
                last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            result = last != null ? new AMapLocation(last) : new AMapLocation(4, "no known position");
        } catch (SecurityException | IllegalArgumentException e) {
            result = new AMapLocation(12, "location unavailable: " + e.getMessage());
        }
        final AMapLocation location = result;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }

    /** A fix not yet delivered is dropped. */
    public void stopLocation() {
        handler.removeCallbacksAndMessages(null);
    }

    /** Stops and lets go of the listener; the client is not used again. */
    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
