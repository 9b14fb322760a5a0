/*
 * Handles Firebase Cloud Messaging events. An incoming message that carries a notification part is
 * shown as a system notification. A new registration token is sent to the server when it differs
 * from the one kept in the "tuzsa" shared preferences. sendNotification is static, so it can post
 * the same notification from any Context; tapping the notification opens MainActivity with the
 * extras "notifMessage" and "notif". The stored token is replaced only after RegistrarTokenREST
 * reports success, so after a failure the old value stays stored and is sent again as the previous
 * token.
 */
package com.bratevio.portilloavanza.Firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.WS.RegistrarTokenREST;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param context      the context to send a notification
     * @param messageBody  FCM message body received.
     */
    public static void sendNotification(Context context, String messageBody) {

        Uri notificationSound;

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Builds the back stack from MainActivity's declared parents, so pressing back after
        // opening the notification follows that chain.
        stackBuilder.addParentStack(MainActivity.class);

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("notifMessage", messageBody);
        resultIntent.putExtra("notif", true);
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // whose extras hold the latest message; newer Android releases require an explicit
        // mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // On Android 8 and later nothing is shown unless a notification channel with id
        // MainActivity.CHANNEL_ID exists.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, MainActivity.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("Málaga")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(messageBody))
                .setPriority(NotificationCompat.PRIORITY_MAX);
        NotificationManager notificationManager =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed tag "1" and id 1 make each new notification replace the previous one instead
        // of stacking.
        notificationManager.notify("1", 1, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Messages without a notification part are ignored here; when the app is in the
        // background, FCM shows notification messages itself without calling this method.
        if (notification != null) {

            sendNotification(this, notification.getBody());

        }

    }



    @Override
    public void onNewToken(@NonNull String s) {
        Log.i("onNewToken", s);
        sendRegistrationToServer(s);
    }

    private void sendRegistrationToServer(final String refreshedToken) {
        SharedPreferences prefs = getSharedPreferences("tuzsa",
                Context.MODE_PRIVATE);
        // The empty default stands for "no token stored yet"; the old value is sent along with the
        // new one so the server can relate them.
        String tokenOld = prefs.getString("token", "");
        if (!tokenOld.matches(refreshedToken)) {
            RegistrarTokenREST.registrarToken(refreshedToken, tokenOld, new RegistrarTokenREST.OnRegistrarTokenCallback() {
                @Override
                public void onRegistrarToken() {
                    Log.e("cambioToken", "ENVIADO CON EXITO");
                    // The token is saved with apply, which writes asynchronously, and only on
                    // success.
                    SharedPreferences prefs = getSharedPreferences("tuzsa", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("token", refreshedToken);
                    editor.apply();
                }

                @Override
                public void onRegistrarTokenErrorConexion() {
                    // Connection and server errors are only logged, leaving the stored token
                    // unchanged.
                    Log.e("cambioToken", "ERROR DE CONEXION");
                }

                @Override
                public void onRegistrarTokenError(int errorCode) {
                    Log.e("cambioToken", "ERROR CODE " + errorCode);
                }
            });
        }


    }


}
