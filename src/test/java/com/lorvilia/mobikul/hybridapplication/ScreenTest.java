/*
 * tests how MainActivity drives its web view by calling the WebViewClient and WebChromeClient the
 * app installed, the way the web view itself would. Each test starts the app and keeps the
 * activity, the web view, its shadow and the client in fields. The tests cover view visibility
 * during a page load and on load errors, link routing online and offline, the certificate-error
 * dialog, the back key and location prompts.
 */
package com.lorvilia.mobikul.hybridapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melodytracks.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private WebViewClient client;

    @Before
    public void startApp() throws Exception {
        activity = ShopApp.start(null);
        webView = activity.findViewById(R.id.web_view);
        web = shadowOf(webView);
        client = web.getWebViewClient();
        // dropping activities started at launch means assertStarted and the final null check see
        // only what routing started
        shadowOf(activity).clearNextStartedActivities();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void pageLifecycleShowsProgressThenThePage() {
        client.onPageFinished(webView, "https://shop.example/");
        assertEquals(View.GONE, visibility(R.id.splash_iv));
        assertEquals(View.GONE, visibility(R.id.progressBar));
        assertEquals(View.VISIBLE, visibility(R.id.web_view));
        client.onPageStarted(webView, "https://shop.example/cart", null);
        assertEquals(View.VISIBLE, visibility(R.id.progressBar));
    }

    @Test
    public void loadErrorsShowTheNoInternetViewOnlyWhenOffline() {
        // while online, a load error leaves the web view shown. After going offline, each of the
        // three error callbacks must swap the web view for the no-internet view. The views are
        // reset before each one so that every callback is proved on its own.
        client.onReceivedError(webView, -2, "failed", "https://shop.example/");
        assertEquals(View.VISIBLE, visibility(R.id.web_view));
        ShopApp.goOffline();
        List<Runnable> errors = new ArrayList<>();
        errors.add(() -> client.onReceivedError(webView, -2, "failed", "https://shop.example/"));
        errors.add(() -> client.onReceivedError(webView, request("https://shop.example/"), null));
        errors.add(() -> client.onReceivedHttpError(webView, request("https://shop.example/"), null));
        for (Runnable error : errors) {
            webView.setVisibility(View.VISIBLE);
            activity.findViewById(R.id.no_internet_view).setVisibility(View.GONE);
            error.run();
            assertEquals(View.GONE, visibility(R.id.web_view));
            assertEquals(View.VISIBLE, visibility(R.id.no_internet_view));
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void urlLinksAreRouted() {
        // the deprecated String overload and the request overload must route links the same way
        checkRouting(url -> client.shouldOverrideUrlLoading(webView, url));
    }

    @Test
    public void requestLinksAreRouted() {
        checkRouting(url -> client.shouldOverrideUrlLoading(webView, request(url)));
    }

    private interface Route {
        boolean open(String url);
    }

    /**
     * route must return true for every link, since the app handles each one itself. The app-scheme
     * send link opens as the same https send URL, tel links open the dialer, shop.example links
     * load in the web view with device=mobile&os=android appended, and other hosts open in an
     * outside app while the web view stays where it was.
     */
    private void checkRouting(Route route) {
        assertTrue(route.open("https://api.whatsapp.com/send?phone=1"));
        assertStarted(Intent.ACTION_VIEW, "https://api.whatsapp.com/send?phone=1");
        assertTrue(route.open("whatsapp://send?phone=1"));
        assertStarted(Intent.ACTION_VIEW, "https://api.whatsapp.com/send?phone=1");
        assertTrue(route.open("tel:5551234"));
        assertStarted(Intent.ACTION_DIAL, "tel:5551234");

        assertTrue(route.open("https://shop.example/cart"));
        assertEquals("https://shop.example/cart?device=mobile&os=android", web.getLastLoadedUrl());
        // the parameters are joined with & when a query already exists and go before the fragment:
        // route=checkout#top becomes route=checkout&device=mobile&os=android#top
        assertTrue(route.open("https://shop.example/index.php?route=checkout#top"));
        String checkout = "https://shop.example/index.php?route=checkout&device=mobile&os=android#top";
        assertEquals(checkout, web.getLastLoadedUrl());
        assertTrue(route.open("https://pay.example/start"));
        assertStarted(Intent.ACTION_VIEW, "https://pay.example/start");
        assertEquals(checkout, web.getLastLoadedUrl());

        // while offline, neither a shop link nor an outside link is loaded or started; both show
        // the no-internet view, and the null check below proves no activity was started
        ShopApp.goOffline();
        for (String url : new String[] {"https://shop.example/cart?a=1", "https://pay.example/next"}) {
            assertTrue(route.open(url));
            assertEquals(checkout, web.getLastLoadedUrl());
            assertEquals(View.VISIBLE, visibility(R.id.no_internet_view));
            assertEquals(View.GONE, visibility(R.id.web_view));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * takes the oldest started activity not yet read, so checks must follow the order in which
     * links were opened
     */
    private void assertStarted(String action, String data) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(Uri.parse(data), started.getData());
    }

    @Test
    public void certificatePromptNeverProceeds() {
        RecordingHandler handler = new RecordingHandler();
        SslError error = new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("shop", "issuer", new Date(), new Date()), "https://shop.example/");

        // even the positive button must only cancel the handler, so the page never goes past a
        // certificate error
        client.onReceivedSslError(webView, handler, error);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.want_to_proceed), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idling the main looper runs work posted by the click before calls is read
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", handler.calls);

        client.onReceivedSslError(webView, handler, error);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel cancel", handler.calls);
    }

    /**
     * records calls in order as a space-separated string, so one equality check covers both which
     * methods ran and how often
     */
    private static class RecordingHandler extends SslErrorHandler {
        String calls = "";

        @Override
        public void proceed() {
            calls = (calls + " proceed").trim();
        }

        @Override
        public void cancel() {
            calls = (calls + " cancel").trim();
        }
    }

    @Test
    public void backKeyGoesBackInTheWebViewWhileItCan() {
        // two history entries let goBack succeed once, after which canGoBack is false
        web.pushEntryToHistory("https://shop.example/?device=mobile&os=android");
        web.pushEntryToHistory("https://shop.example/cart");
        assertTrue(pressBack());
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(webView.canGoBack());
        assertFalse(activity.isFinishing());

        // with no history left the web view does not take the key: goBack is not called again and
        // the activity finishes
        pressBack();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private boolean pressBack() {
        long now = SystemClock.uptimeMillis();
        // the result of the down event tells whether the back key was consumed; the up event
        // completes the press
        boolean consumed = activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return consumed;
    }

    @Test
    public void locationPromptIsGrantedToTheShopOnlyWithoutRetaining() {
        List<Object> answer = new ArrayList<>();
        // the callback records origin, allow and retain for each prompt; only the shop origin is
        // allowed, and neither answer is retained
        for (String page : new String[] {"https://shop.example", "https://pay.example"}) {
            web.getWebChromeClient().onGeolocationPermissionsShowPrompt(page,
                    (origin, allow, retain) -> Collections.addAll(answer, origin, allow, retain));
        }
        assertEquals(Arrays.asList("https://shop.example", true, false, "https://pay.example", false, false), answer);
    }

    /**
     * a minimal request in which only the URL varies; the other fields are fixed
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
