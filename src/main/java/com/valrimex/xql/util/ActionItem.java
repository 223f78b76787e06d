/*
 * Holds one title that the popup shows as a clickable label.
 */
package com.valrimex.xql.util;

/**
 * 弹出窗口中的一个操作项（如“赞”、“评论”）
 */
public class ActionItem {
    private CharSequence mTitle;

    public ActionItem(CharSequence title) {
        this.mTitle = title;
    }

    public CharSequence getTitle() {
        return mTitle;
    }
}
