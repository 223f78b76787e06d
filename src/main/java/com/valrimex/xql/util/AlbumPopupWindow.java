/*
 * Popup of text labels. The constructor inflates the layout, sets wrap-content size and touch
 * behavior, then adds two ActionItems through addAction. Each label's click reports its item and
 * index to whatever listener is set at that moment. show measures the content to place it beside
 * the anchor.
 */
package com.valrimex.xql.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valrimex.xql.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册动态旁边的“赞/评论”弹出框，显示在点击按钮的左边。第0项是赞，第1项是评论
 */
public class AlbumPopupWindow extends PopupWindow {
    private Context mContext;
    private LinearLayout mActionLayout;
    private List<ActionItem> mActionItems = new ArrayList<ActionItem>();
    private OnItemClickListener mItemClickListener;

    public AlbumPopupWindow(Context context) {
        super(context);
        this.mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.popup_album, null);
        mActionLayout = (LinearLayout) view.findViewById(R.id.popup_album_actions);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        // Focusable and outside-touchable with a non-null background lets outside taps and the
        // back key dismiss the popup; the transparent drawable adds no visible frame.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        addAction(new ActionItem("赞"));
        addAction(new ActionItem("评论"));
    }

    /**
     * 添加一项，点击时把它和它的位置交给监听器
     */
    public void addAction(final ActionItem action) {
        // The index is taken before adding, so the first item gets 0 and the second 1, fixed even
        // if more items follow.
        final int position = mActionItems.size();
        mActionItems.add(action);
        TextView tv = new TextView(mContext);
        int padding = CardUtils.convertDpToPixelInt(mContext, 12);
        // 12 dp sideways and 6 dp vertically; at density 2.0 that is 24 px and 12 px.
        tv.setPadding(padding, padding / 2, padding, padding / 2);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        tv.setText(action.getTitle());
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(action, position);
                }
            }
        });
        mActionLayout.addView(tv);
    }

    public void setmItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    /**
     * 显示在anchor左边，与它垂直居中
     */
    public void show(View anchor) {
        View content = getContentView();
        // Measuring with unspecified specs yields the popup's natural size before it is shown,
        // which the position math below needs.
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Anchor at screen x 600, popup 300 px wide and a 10 px gap gives x = 290.
        int x = location[0] - content.getMeasuredWidth() - CardUtils.convertDpToPixelInt(mContext, 5);
        // Anchor at y 400 and 80 px tall with a 60 px popup gives y = 400 + 10 = 410.
        int y = location[1] + (anchor.getHeight() - content.getMeasuredHeight()) / 2;
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    public interface OnItemClickListener {
        void onItemClick(ActionItem item, int position);
    }
}
