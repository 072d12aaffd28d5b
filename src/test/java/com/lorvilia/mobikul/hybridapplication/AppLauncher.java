/*
 * launches the app through ShopApp.start and prints what the first screen shows. The output covers
 * the application class, which of the splash, progress, web and no-internet views are visible, the
 * URL the web view last loaded, the names of its JavaScript interfaces and the stored notification
 * token. It asserts nothing, so the printout is checked by hand.
 */
package com.lorvilia.mobikul.hybridapplication;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.melodytracks.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * starts the app under Robolectric, its host here (see README); -Dlaunch.url=URL opens that URL as redirect_url
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // when launch.url is not set the property is null, and the app starts without a
        // redirect_url extra
        MainActivity activity = ShopApp.start(System.getProperty("launch.url"));
        WebView webView = activity.findViewById(R.id.web_view);
        // the shadow keeps the registered interfaces in a field named javascriptInterfaces, read
        // here by reflection so that every registered name can be listed and not just one looked
        // up
        Map<String, Object> bridges = ReflectionHelpers.getField(shadowOf(webView), "javascriptInterfaces");
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("splash_iv visible: " + visible(activity, R.id.splash_iv));
        System.out.println("progressBar visible: " + visible(activity, R.id.progressBar));
        System.out.println("web_view visible: " + visible(activity, R.id.web_view));
        System.out.println("no_internet_view visible: " + visible(activity, R.id.no_internet_view));
        System.out.println("loaded url: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("javascript interface: " + String.join(", ", bridges.keySet()));
        System.out.println("notification token: " + MainActivity.MainActivityCompanion.getToken());
    }

    private static boolean visible(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
