// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Firebase is served by no registry here).
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * topic subscriptions of this device, kept as the set of subscribed topics
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Applies at once; Firebase's returns a Task.
     */
    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    public synchronized Set<String> getSubscribedTopics() {
        return new LinkedHashSet<>(topics);
    }
}
