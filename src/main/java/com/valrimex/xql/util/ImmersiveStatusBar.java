/*
 * Colours the status bar of one activity. setColor stores a colour resource id and initWindows
 * applies it to that activity's window, so setColor must come first. With no colour set (id 0), or
 * on releases before Lollipop, initWindows leaves the window unchanged.
 */
package com.valrimex.xql.util;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

/**
 * 沉浸式状态栏：把状态栏染成标题栏的颜色（Android 5.0及以上）
 */
public class ImmersiveStatusBar {
    private Activity activity;
    private int colorRes;

    public ImmersiveStatusBar(Activity activity) {
        this.activity = activity;
    }

    public void setColor(int colorRes) {
        this.colorRes = colorRes;
    }

    public void initWindows() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && colorRes != 0) {
            Window window = activity.getWindow();
            // The translucent flag is cleared and bar-background drawing is switched on because
            // setStatusBarColor only shows when the window draws the bar background itself and is
            // not translucent.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
        }
    }
}
