/*
 * Plain stand-in for Firebase Cloud Messaging, written for this project (not the real library). The
 * real one needs Google's cloud project and push servers, which cannot be had here.
 * Like the real service, it hands what reaches it as an intent to the subclass, then stops.
 * Intent extras read by onStartCommand (all Strings):
 *   "token"          a new registration token: onNewToken(token) is called;
 *   "from", "body"   otherwise, a message: onMessageReceived(new RemoteMessage(extras)) is called;
 *                    without "body" it is a data-only message (getNotification() is null).
 * Example: startService(new Intent(context, MyFirebaseMessagingService.class).putExtra("body", "Hola")).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String token = intent.getStringExtra("token");
            if (token != null) {
                onNewToken(token);
            } else {
                Bundle extras = intent.getExtras();
                onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(@NonNull RemoteMessage message) {
    }

    public void onNewToken(@NonNull String token) {
    }
}
