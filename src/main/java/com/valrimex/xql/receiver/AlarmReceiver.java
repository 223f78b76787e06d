/*
 * Posts a notification whose text is the note extra from the broadcast, then plays the default
 * alarm ringtone once.
 */
package com.valrimex.xql.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.valrimex.xql.R;

/**
 * 作用：闹钟到点时提示备注并响铃
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The id extra is the notification id, so alarms sharing an id replace each other's
        // notification; a missing id becomes 0.
        int id = intent.getIntExtra("id", 0);
        String beizhu = intent.getStringExtra("beizhu");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("闹钟")
                .setContentText(beizhu)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        // getRingtone returns null when no ringtone can be loaded, and playback is skipped in that
        // case.
        if (ringtone != null) {
            ringtone.play();
        }
    }
}
