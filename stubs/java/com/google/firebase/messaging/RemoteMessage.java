/*
 * Plain stand-in for Firebase Cloud Messaging, written for this project (not the real library). The
 * real one needs Google's cloud project and push servers, which cannot be had here.
 * A push message read from a Bundle of String extras: "from" (the sender) and "body" (the
 * notification text). Without "body" it is a data-only message and getNotification() is null.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {

    private final String from;
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        this.from = extras.getString("from");
        String body = extras.getString("body");
        this.notification = body == null ? null : new Notification(body);
    }

    public String getFrom() {
        return from;
    }

    public Notification getNotification() {
        return notification;
    }

    public static final class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
