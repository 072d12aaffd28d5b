/*
 * exercises JavascriptBridge, the object the app registers on its web view as MobikulOCHybrid, by
 * calling its methods directly the way page script would. Each test starts the app fresh, takes
 * the bridge from the web view's shadow and clears earlier started activities. The side effects
 * are then checked through Robolectric shadows: queued download requests and toasts, the token,
 * the share chooser intent and the topic subscriptions.
 */
package com.lorvilia.mobikul.hybridapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melodytracks.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private MainActivity activity;
    private JavascriptBridge bridge;

    @Before
    public void startApp() throws Exception {
        activity = ShopApp.start(null);
        WebView webView = activity.findViewById(R.id.web_view);
        bridge = (JavascriptBridge) shadowOf(webView).getJavascriptInterface("MobikulOCHybrid");
        // clearing the queue makes a later getNextStartedActivity return only what a bridge call
        // started, not anything left from start-up
        shadowOf(activity).clearNextStartedActivities();
    }

    @Test
    public void downloadIsQueuedWithCookieTitleAndType() {
        String url = "https://shop.example/files/invoice-12.pdf";
        CookieManager.getInstance().setCookie(url, "session=abc");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));

        // with an empty title and a null type the test expects fallbacks: the title becomes the
        // URL's last path segment, invoice-12.pdf, and the type becomes application/pdf. The
        // Cookie header must carry what CookieManager holds for that URL.
        bridge.downloadFileOnDevice(url, "", null);
        // the newest request is the last one queued, at index count minus one
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(downloads.getRequestCount() - 1));
        assertTrue(request.getRequestHeaders().contains(new Pair<>("Cookie", CookieManager.getInstance().getCookie(url))));
        assertEquals("invoice-12.pdf", request.getTitle());
        assertEquals("application/pdf", request.getMimeType());
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/invoice-12.pdf"));
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());

        // a title and type that are passed in are used as given
        bridge.downloadFileOnDevice(url, "Invoice.csv", "text/csv");
        request = shadowOf(downloads.getRequest(downloads.getRequestCount() - 1));
        assertEquals("Invoice.csv", request.getTitle());
        assertEquals("text/csv", request.getMimeType());
    }

    @Test
    public void downloadThatIsRefusedToastsAnError() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        int queued = downloads.getRequestCount();
        // an ftp URL must not be queued, so the request count stays the same and the error toast
        // shows instead
        bridge.downloadFileOnDevice("ftp://shop.example/files/a.pdf", "a.pdf", "application/pdf");
        assertEquals(queued, downloads.getRequestCount());
        assertEquals(activity.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationTokenIsTheStoredOneElseTheInstanceId() {
        MainActivity.MainActivityCompanion.setToken("stored-token");
        assertEquals("stored-token", bridge.getMobileNotificationToken());
        // an empty stored token counts as none, so the bridge falls back to the instance-id token
        MainActivity.MainActivityCompanion.setToken("");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), bridge.getMobileNotificationToken());
    }

    @Test
    public void shareButtonOpensTheChooserWithTheUrl() {
        bridge.onClickShareButton("https://shop.example/product/7");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://shop.example/product/7", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void topicsAreSubscribedAndUnsubscribed() {
        // old-offers is subscribed here and dropped by the next call's unsubscribe list, so both
        // lists of one call take effect; a null list means there is nothing to drop
        bridge.subscribeToTopics(new String[] {"offers", "old-offers"}, null);
        bridge.subscribeToTopics(new String[] {"news"}, new String[] {"old-offers"});
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().containsAll(Arrays.asList("offers", "news")));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("old-offers"));
    }
}
