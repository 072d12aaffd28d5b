package com.lorvilia.mobikul.hybridapplication;

import android.os.StrictMode;

/**
 * the starting point of the application. created by the system at the very starting of the application
 */
public final class HybridApplication extends android.support.d.b_2 {

    @Override
    public void onCreate() {
        super.onCreate();

        android.support.d.a_2.a(this);

        // replace the VM policy with an empty one, so that no VM violations are detected
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
