/*
 * Singleton that gives the screen width and converts dp to pixels. It keeps the application
 * context rather than the caller's, so no activity is held by the static instance.
 */
package com.valrimex.xql.util;

import android.content.Context;

/**
 * 屏幕尺寸工具
 */
public class ScreenTools {
    private static ScreenTools mScreenTools;
    private Context context;

    private ScreenTools(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Not synchronized. The first call creates the instance, and later calls ignore their context
     * argument.
     */
    public static ScreenTools instance(Context context) {
        if (mScreenTools == null) {
            mScreenTools = new ScreenTools(context);
        }
        return mScreenTools;
    }

    public int dip2px(float dipValue) {
        return CardUtils.convertDpToPixelInt(context, dipValue);
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
