/*
 * Builds a full-width popup from popup_select_map. The route, Baidu map and AMap buttons all
 * report to the caller's single listener, which receives the clicked view, while the cancel button
 * only dismisses the popup.
 */
package com.valrimex.xql.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.valrimex.xql.R;

/**
 * 路线弹出框：显示路线、百度地图、高德地图、取消
 */
public class SelectMapPopupWindow extends PopupWindow {

    public SelectMapPopupWindow(Activity context, OnClickListener itemsOnClick) {
        super(context);
        // Inflated without a parent view because the PopupWindow provides the container the
        // content is placed in.
        View view = LayoutInflater.from(context).inflate(R.layout.popup_select_map, null);
        view.findViewById(R.id.btn_show_route).setOnClickListener(itemsOnClick);
        view.findViewById(R.id.btn_baidu_map).setOnClickListener(itemsOnClick);
        view.findViewById(R.id.btn_gaode_map).setOnClickListener(itemsOnClick);
        view.findViewById(R.id.btn_map_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable together with a background drawable let a tap outside
        // the popup or the back key dismiss it. The transparent drawable meets that need without
        // covering the layout's own look.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
