package com.lorvilia.mobikul.hybridapplication;

import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

/**
 * the starting point of the application. created by the system at the very starting of the application
 */
public final class HybridApplication extends MultiDexApplication {

    /**
     * Runs once per process before any activity, service or receiver is created, so process-wide
     * settings belong here.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        MultiDex.install(this);

        // replace the VM policy with an empty one, so that no VM violations are detected
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
