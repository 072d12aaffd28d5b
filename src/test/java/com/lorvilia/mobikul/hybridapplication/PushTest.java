/*
 * tests the app's push-message service, FCMFirebaseMessagingService. Before each test the app is
 * started and the service class is found the way Android would find it, by resolving the
 * MESSAGING_EVENT intent against the manifest, and Robolectric then builds and creates it. The
 * receive helpers feed in a message with a title, body and data map and read back the notification
 * posted under the numeric id. The tests check the channel, the text, the tap intent, the optional
 * banner image fetched over HTTP and the hand-off of a new token.
 */
package com.lorvilia.mobikul.hybridapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.melodytracks.android.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private FCMFirebaseMessagingService service;

    @Before
    public void createServiceFromManifest() throws Exception {
        ShopApp.start(null);
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // the first matching service is used, and the cast below fails if the manifest names some
        // other class
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(event, 0).get(0);
        Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        service = (FCMFirebaseMessagingService) Robolectric.buildService(type, event).create().get();
    }

    private Notification receive(String id, String bannerImage) {
        return receive(id, bannerImage, "https://shop.example/sale");
    }

    /**
     * the id also serves as the notification id, so it must be a decimal integer string; a null
     * bannerImage leaves that key out of the data
     */
    private Notification receive(String id, String bannerImage, String redirectUrl) {
        Map<String, String> data = new HashMap<>();
        data.put("id", id);
        data.put("redirect_url", redirectUrl);
        if (bannerImage != null) {
            data.put("bannerImage", bannerImage);
        }
        service.onMessageReceived(new RemoteMessage(data, "Sale", "Half price today"));
        return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(Integer.parseInt(id));
    }

    @Test
    public void messagePostsNotificationThatOpensTheRedirectUrl() throws Exception {
        Notification notification = receive("7", null);
        // a second message under another id posts its own notification, and each tap intent keeps
        // its own redirect_url: the later one opens /new while the first still opens /sale, as
        // checked below
        Notification newer = receive("6", null, "https://shop.example/new");
        assertEquals("https://shop.example/new",
                shadowOf(newer.contentIntent).getSavedIntent().getStringExtra("redirect_url"));
        assertEquals("com.melodytracks.android", notification.getChannelId());
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT));

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // opening the first notification's intent in a fresh activity must load its redirect_url
        // unchanged, with no device parameters added
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals("https://shop.example/sale",
                shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void bannerImageAddsTheBigPictureAndAFailedOneIsLeftOut() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // the banner body is a 4 by 3 PNG encoded in memory, served by a loopback server bound to
        // port 0 so it gets any free port
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banner", exchange -> {
            // the image is sent as application/octet-stream, so the big picture is expected
            // whatever the content type says
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Notification withPicture = receive("8", base + "/banner");
            assertEquals(Notification.BigPictureStyle.class.getName(),
                    withPicture.extras.getString(Notification.EXTRA_TEMPLATE));

            // no context is registered for /missing, so the server answers 404; the notification
            // must still be posted, just without the big-picture style
            Notification withoutPicture = receive("9", base + "/missing");
            assertEquals("Sale", withoutPicture.extras.getString(Notification.EXTRA_TITLE));
            assertNotEquals(Notification.BigPictureStyle.class.getName(),
                    withoutPicture.extras.getString(Notification.EXTRA_TEMPLATE));
        } finally {
            // stopping with no delay inside finally frees the port even when an assertion fails
            server.stop(0);
        }
    }

    @Test
    public void newTokenIsWhatTheBridgeReturns() {
        service.onNewToken("token-from-push");
        assertEquals("token-from-push", new JavascriptBridge(service).getMobileNotificationToken());
    }
}
