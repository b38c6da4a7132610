// Stand-in for the device's application environment under Robolectric: registers the in-memory
// AndroidKeyStore (DeviceKeyStore) that Robolectric lacks.
package com.ixrovel.android.stubs;

import android.app.Application;

import java.security.Security;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (Security.class) {
            if (Security.getProvider(DeviceKeyStore.NAME) == null) {
                Security.addProvider(new DeviceKeyStore());
            }
        }
    }
}
