/*
 * Shared helpers that put a service in the foreground with a minimal alert notification.
 * runInForeground creates the channel on Android O and later, builds a minimum-priority
 * notification and calls startForeground with id 1. This abstract service calls it from onCreate,
 * and AndroidOCompatibleIntentService reuses the same static method for IntentService subclasses.
 */
package com.bratevio.portilloavanza.Utils.alertas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bratevio.portilloavanza.R;

public abstract class AndroidOCompatibleService extends Service {
    private final static String CHANNEL_ID = "!FwdMdg7N!Ha";

    /**
     * Called only from the O-and-later branch, because NotificationChannel doesn't exist before O.
     * It returns the id even when the manager is null and no channel was created.
     */
    static String createNotificationChannel(Service service) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Servicio de cálculo de alarmas en ejecución", NotificationManager.IMPORTANCE_NONE);

        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        return CHANNEL_ID;
    }

    static void runInForeground(Service service) {
        NotificationCompat.Builder notificationBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(service, createNotificationChannel(service));
        } else {
            notificationBuilder = new NotificationCompat.Builder(service);
        }

        notificationBuilder.setContentTitle(service.getString(R.string.app_name))
                .setContentText(service.getString(R.string.notif_alerta))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSmallIcon(R.drawable.ic_notif)
                .setAutoCancel(true);
        Notification notification = notificationBuilder.build();

        // After startForegroundService, this call must come promptly or the system stops the app;
        // making it from onCreate meets that requirement.
        service.startForeground(1, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runInForeground(this);
    }


}
