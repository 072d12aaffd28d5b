/*
 * checks app start-up through ShopApp.start. Online, the app shows the splash over the shop home
 * page with JavaScript and DOM storage on, registers the bridge, requests a permission, creates
 * the notification channel and stores the instance-id token. A redirect_url extra replaces the
 * home page. Offline, only the no-internet view shows, nothing loads, and a failed token fetch
 * keeps the stored token.
 */
package com.lorvilia.mobikul.hybridapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.melodytracks.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnTheShopWithTheBridgeAndTheToken() throws Exception {
        // clearing the stored token first shows that start-up itself fetches and stores the
        // instance-id token
        MainActivity.MainActivityCompanion.setToken("");
        MainActivity activity = ShopApp.start(null);
        assertTrue(RuntimeEnvironment.getApplication() instanceof HybridApplication);
        WebView webView = activity.findViewById(R.id.web_view);
        ShadowWebView web = shadowOf(webView);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_internet_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_iv).getVisibility());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // the default page is the shop root with device=mobile&os=android appended
        assertEquals("https://shop.example/?device=mobile&os=android", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("MobikulOCHybrid") instanceof JavascriptBridge);
        // some runtime permission must be requested at start-up, though which one is not checked
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertNotNull(activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("com.melodytracks.android"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), MainActivity.MainActivityCompanion.getToken());
    }

    @Test
    public void startsOnTheRedirectUrlOfTheIntent() throws Exception {
        MainActivity activity = ShopApp.start("https://shop.example/product/7");
        assertEquals("https://shop.example/product/7",
                shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void offlineShowsTheNoInternetViewAndLoadsNothing() throws Exception {
        ShopApp.goOffline();
        MainActivity activity = ShopApp.start(null);
        String token = MainActivity.MainActivityCompanion.getToken();
        // completing the token callback with a failed task must leave the stored token as it was
        MainActivity.TokenReceiver.Companion.getInstance()
                .onComplete(Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE")));
        assertEquals(token, MainActivity.MainActivityCompanion.getToken());
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_internet_view).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.splash_iv).getVisibility());
        // null means the web view was never asked to load a page
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }
}
