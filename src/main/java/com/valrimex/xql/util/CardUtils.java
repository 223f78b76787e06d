/*
 * Scales dp by screen density and rounds half up: 5 dp at density 1.5 gives 7.5, which becomes 8.
 */
package com.valrimex.xql.util;

import android.content.Context;

public class CardUtils {

    /**
     * dp转成像素
     */
    public static int convertDpToPixelInt(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
