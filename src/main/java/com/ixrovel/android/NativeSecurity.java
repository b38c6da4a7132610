package com.ixrovel.android;

import android.content.Context;

/**
 * Loading "ixrovel-security" happens once, when this class is first used.
 */
public final class NativeSecurity {
    static {
        System.loadLibrary("ixrovel-security");
    }

    public static native byte[] baselineKey(Context context);

    public static native String openVault(String str);
}
