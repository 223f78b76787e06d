/*
 * Turns on auto-measure in its single constructor and reports that it cannot scroll vertically, so
 * a nested list takes the height of its content and vertical drags go to the enclosing scrolling
 * view.
 */
package com.valrimex.xql.util;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * 放在可滚动页面里的网格：高度不受限时测量并排出所有行，自身不再滚动，由外面的页面滚动
 */
public class FullyGridLayoutManager extends GridLayoutManager {

    public FullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        setAutoMeasureEnabled(true);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
