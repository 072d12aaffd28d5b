/*
 * shared helpers for the tests: start launches the app from its manifest launch intent, and
 * goOffline removes the active network.
 */
package com.lorvilia.mobikul.hybridapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * starts the app as Android does: the application from the manifest, then the manifest's launcher activity
 */
final class ShopApp {

    private ShopApp() {
    }

    static MainActivity start(String redirectUrl) throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (redirectUrl != null) {
            // the test in StartTest shows the activity opens this URL in place of its default page
            intent.putExtra("redirect_url", redirectUrl);
        }
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // the cast fails if the manifest's launcher is not MainActivity; setup drives the activity
        // through creation to a resumed, visible state
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
        // idling runs work the activity posted to the main looper during start-up, so callers see
        // the settled screen
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // with a null active network the app sees no connection; Robolectric resets this state
        // between tests
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}
