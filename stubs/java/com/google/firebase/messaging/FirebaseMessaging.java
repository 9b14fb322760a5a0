/*
 * Plain stand-in for Firebase Cloud Messaging, written for this project (not the real library). The
 * real one needs Google's cloud project and push servers, which cannot be had here (its getInstance
 * throws without them). A topic subscription is only written to the log; messages reach the app
 * through FirebaseMessagingService instead.
 */
package com.google.firebase.messaging;

import android.util.Log;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        Log.d("FirebaseMessaging", "subscribed to topic " + topic);
    }
}
