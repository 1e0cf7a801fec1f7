/*
 * Turns a delivered alarm broadcast into a notification: onReceive builds one whose text is the
 * string resource in noiDung followed by the intent's "Gio" extra, and posts it under idThongBao;
 * a subclass changes only these two fields in its constructor.
 */
package com.hv.phong.tinhtao;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Fired by the daily wake alarm: posts a notification, with the default sound, carrying the
 * "Gio" extra.
 */
public class AlarmReceiverThucDay extends BroadcastReceiver {

    /**
     * Notification id; NotificationManager.notify replaces a shown notification that has the same
     * id, so each receiver keeps its own id.
     */
    int idThongBao = 1;
    /**
     * String resource id shown before the time; a subclass sets it in its constructor, before
     * onReceive reads it.
     */
    int noiDung = R.string.DaDenGioThucDay;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Auto cancel removes the notification when tapped; DEFAULT_SOUND plays the device's
        // default notification sound.
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(noiDung) + intent.getStringExtra("Gio"))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(idThongBao, notification);
    }
}
