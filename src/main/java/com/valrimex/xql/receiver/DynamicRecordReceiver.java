/*
 * Turns a partner-activity broadcast into a notification: the type extra selects one of four fixed
 * messages, shown under the app name.
 */
package com.valrimex.xql.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.valrimex.xql.R;

/**
 * 作用：另一半添加了闹钟、纪念日、相册或解除了关系时发出通知
 */
public class DynamicRecordReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        String text;
        if ("alarm".equals(type)) {
            text = "你的另一半添加了一个闹钟";
        } else if ("memorial".equals(type)) {
            text = "你的另一半添加了一个纪念日";
        } else if ("album".equals(type)) {
            text = "你的另一半在相册发布了新动态";
        } else if ("remove".equals(type)) {
            text = "你的另一半与你解除了关系";
        } else {
            // Unknown or missing types post nothing, which also keeps type non-null for the
            // hashCode call below.
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The type's hash is the notification id, so each type keeps one notification and a repeat
        // of the same type replaces it.
        manager.notify(type.hashCode(), builder.build());
    }
}
