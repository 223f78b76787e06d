/*
 * Process-wide registry: getInstance lazily creates the single instance, screens are added as they
 * open, and exit finishes each one not already finishing before emptying the list.
 */
package com.valrimex.xql.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 保存打开过的Activity，退出应用时全部关闭
 */
public class ActivityManager {
    private static ActivityManager instance;
    private List<Activity> activityList = new LinkedList<Activity>();

    private ActivityManager() {
    }

    public static synchronized ActivityManager getInstance() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * 关闭所有保存的Activity
     */
    public void exit() {
        for (Activity activity : activityList) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Clearing drops the references so a second exit does not revisit finished activities.
        activityList.clear();
    }
}
