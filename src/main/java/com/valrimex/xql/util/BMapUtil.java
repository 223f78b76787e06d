/*
 * Renders a view that is not attached to any window into a bitmap: it measures the natural size,
 * lays the view out at the origin and draws it onto an ARGB_8888 canvas of that size.
 */
package com.valrimex.xql.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class BMapUtil {

    /**
     * 把一个未加入界面的View测量、布局后画成Bitmap（用作地图标记的图标）
     */
    public static Bitmap getBitmapForView(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
