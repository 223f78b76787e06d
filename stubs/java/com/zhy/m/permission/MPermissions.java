/*
 * Stand-in for MPermissions (not served by any registry): asks for runtime permissions through
 * ActivityCompat and hands the outcome to the activity's <Activity>$$PermissionProxy, loaded by
 * name; permissions already held are granted at once.
 */
package com.zhy.m.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class MPermissions {

    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        proxy(activity).grant(activity, requestCode);
    }

    /**
     * True when the system asks for a rationale and the proxy shows one (it is shown here);
     * the caller then skips the request.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission, int requestCode) {
        PermissionProxy<Activity> proxy = proxy(activity);
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && proxy.needShowRationale(requestCode)) {
            proxy.rationale(activity, requestCode);
            return true;
        }
        return false;
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                proxy(activity).denied(activity, requestCode);
                return;
            }
        }
        if (grantResults.length > 0) {
            proxy(activity).grant(activity, requestCode);
        }
    }

    @SuppressWarnings("unchecked")
    private static PermissionProxy<Activity> proxy(Activity activity) {
        try {
            return (PermissionProxy<Activity>) Class.forName(activity.getClass().getName() + "$$PermissionProxy", true,
                    activity.getClass().getClassLoader()).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("no permission proxy for " + activity.getClass().getName(), e);
        }
    }
}
