// Stand-in for Firebase Cloud Messaging's RemoteMessage (Firebase is served by no registry here).
package com.google.firebase.messaging;

import java.util.Map;

/**
 * a push message: its data map and its notification's title and body
 */
public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, String title, String body) {
        this.data = data;
        this.notification = new Notification(title, body);
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * Never null here; Firebase's is null without notification payload.
     */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
