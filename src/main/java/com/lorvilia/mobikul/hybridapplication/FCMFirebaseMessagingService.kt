/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications that open
 * MainActivity, and forwards refreshed registration tokens to MainActivity. A message's data map
 * supplies a numeric "id", an optional "redirect_url" that is handed to the activity, and an
 * optional "bannerImage" URL that is downloaded on the receiving thread and shown as a big
 * picture. The notification's title and body come from the message's notification part. The topic
 * helpers pass each topic name to the FirebaseMessaging singleton.
 */
package com.lorvilia.mobikul.hybridapplication

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.support.v4.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melodytracks.android.R
import java.io.InputStream
import java.net.URL

class FCMFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)

        try {
            val intent = Intent(this, MainActivity::class.java)
            // A null message makes this throw, and the outer catch swallows it, so nothing is
            // shown.
            val data: Map<String, String> = remoteMessage?.data!!

            if (data.containsKey("redirect_url")) {
                intent.putExtra("redirect_url", remoteMessage.data["redirect_url"])
            }
            // The "id" entry is both the PendingIntent request code and the notification id. A
            // repeated id therefore replaces the earlier notification, and FLAG_UPDATE_CURRENT
            // replaces its redirect extra. A missing or non-numeric id throws here, and no
            // notification is posted.
            val pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(data["id"]), intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

            val channelId = "com.melodytracks.android"
            val defaultSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val notificationBuilder: NotificationCompat.Builder =
                NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_app)
                    .setContentTitle(remoteMessage.notification?.title).setContentText(
                        remoteMessage.notification?.body
                    )
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_MAX)

            val style = NotificationCompat.BigPictureStyle()
            // Image failures are caught here so that the finally block still posts the
            // notification, just without the big picture.
            try {
                var url: String = ""
                if (data.containsKey("bannerImage")) {
                    url = data["bannerImage"]!!
                }

                if (url.isNotEmpty()) {
                    val url_value = URL(url)
                    // This is a blocking network fetch, and decodeStream returns null if the bytes
                    // cannot be decoded as an image.
                    val bmp = (url_value.content as InputStream).use { BitmapFactory.decodeStream(it) }
                    style.bigPicture(bmp)
                    style.setSummaryText(remoteMessage.notification?.title)
                    notificationBuilder.setStyle(style)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // This runs whether or not the banner loaded, so an unreachable bannerImage URL
                // still yields a plain notification.
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                notificationManager.notify(
                    Integer.parseInt(data["id"]), /* ID of notification */
                    notificationBuilder.build()
                )
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        // Null tokens are dropped rather than forwarded.
        if (token != null) {
            MainActivity.setToken(token)
        }
    }

    fun subscribeToTopics(topics: Array<String>?) {
        // A null or empty array does nothing; otherwise each topic is subscribed in array order.
        if (topics != null) {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            for (topic in topics)
                firebaseMessaging.subscribeToTopic(topic)
        }
    }

    /**
     * Unsubscribes context device from given topic.
     *
     * @param topics Topics
     */
    fun unsubscribeFromTopics(topics: Array<String>?) {
        // A null array does nothing.
        if (topics != null) {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            for (topic in topics) {
                firebaseMessaging.unsubscribeFromTopic(topic)
            }
        }
    }
}
