/*
 * On connectivity-change broadcasts, forwards the current network state from NetUtil to the
 * listener stored in BaseActivity's static field.
 */
package com.valrimex.xql.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.valrimex.xql.activity.BaseActivity;
import com.valrimex.xql.util.NetUtil;

/**
 * 作用：网络变化时通知当前的Activity
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions, and broadcasts that arrive while no listener is registered, are ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && BaseActivity.evevt != null) {
            BaseActivity.evevt.onNetChange(NetUtil.getNetWorkState(context));
        }
    }

    /**
     * 网络状态：-1 无网络，0 移动网络，1 wifi
     */
    public interface NetEvevt {
        void onNetChange(int netMobile);
    }
}
