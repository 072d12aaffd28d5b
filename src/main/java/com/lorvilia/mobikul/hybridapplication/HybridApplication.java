package com.lorvilia.mobikul.hybridapplication;

import android.os.StrictMode;

/**
 * the starting point of the application. created by the system at the very starting of the application
 */
public final class HybridApplication extends android.support.multidex.MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        android.support.multidex.MultiDex.install(this);

        // replace the VM policy with an empty one, so that no VM violations are detected
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
