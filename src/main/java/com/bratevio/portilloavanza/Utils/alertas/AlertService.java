/*
 * Keeps a foreground service running while alerts exist and drives the periodic alert check.
 * onCreate schedules a repeating wake-up alarm that broadcasts to CheckAlertReceiver.
 * onStartCommand puts the service in the foreground with a notification. onDestroy cancels that
 * same PendingIntent, so stopping this service, as CheckAlertService does when no alerts remain,
 * ends the checks.
 */
package com.bratevio.portilloavanza.Utils.alertas;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bratevio.portilloavanza.R;

import java.util.Calendar;
import java.util.Objects;

public class AlertService extends Service {
    /**
     * Alarm repeat interval in milliseconds, which is one minute.
     */
    private static final int INTERVAL_REPEAT = 60000;
    /**
     * Set in onCreate so that onDestroy cancels exactly the alarm that was scheduled.
     */
    PendingIntent piCheck;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e("AlertService", "onCreate");

        // The first trigger time is the current moment, so the first check fires at once.
        Calendar calendar = Calendar.getInstance();
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        piCheck = PendingIntent.getBroadcast(
                this,
                0,
                new Intent(this, CheckAlertReceiver.class),
                PendingIntent.FLAG_IMMUTABLE);

        // onCreate runs once per service instance, so later starts don't reschedule the alarm.
        // Since the KitKat release, setRepeating is inexact and the system may batch triggers.
        Objects.requireNonNull(am).setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), INTERVAL_REPEAT, piCheck);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification;
        // Notification.Builder with a channel id exists only from Android O, so older devices take
        // the NotificationCompat branch without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(this, createNotificationChannel())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notif_alerta))
                    .setSmallIcon(R.drawable.ic_notif)
                    .setAutoCancel(true);

            notification = builder.build();
            // Runs on every start command and reposts the foreground notification under id 1.
            startForeground(1, notification);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notif_alerta))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSmallIcon(R.drawable.ic_notif)
                    .setAutoCancel(true);
            notification = builder.build();
            startForeground(1, notification);

        }
        // If the process is killed, the system does not recreate the service on its own.
        return Service.START_NOT_STICKY;
    }

    private String createNotificationChannel() {
        // The channel id is the class's simple name, so every call reuses one channel. Recreating
        // an existing channel does not change its importance.
        String channelId = getClass().getSimpleName();
        // IMPORTANCE_NONE keeps the foreground notification from being shown.
        NotificationChannel chan = new NotificationChannel(channelId, "Alert Service Channel", NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Objects.requireNonNull(manager).createNotificationChannel(chan);
        return channelId;
    }

    @Override
    public void onDestroy() {

        Log.e("AlertService", "onDestroy");

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Cancelling the stored PendingIntent stops further CheckAlertReceiver broadcasts.
        Objects.requireNonNull(am).cancel(piCheck);
        stopSelf();
        super.onDestroy();
    }
}
