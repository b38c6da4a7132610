/*
 * Keeps keep-awake state in static fields shared by every caller, with acquire and release
 * synchronized on the singleton. Both return whether the wanted flag changed, and BackgroundTask
 * reports to Python only when it did.
 */
package com.ixrovel.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Holds the partial wake lock and the Wi-Fi lock used for keep-awake.
 */
public final class WakeLockManager {
    public static PowerManager.WakeLock wakeLock;
    /**
     * True from a successful acquire until the next release.
     */
    public static volatile boolean wanted;
    public static WifiManager.WifiLock wifiLock;
    public static ScheduledExecutorService scheduler;
    /**
     * Label for the Wi-Fi lock mode chosen when the lock is created; stays empty until then.
     */
    public static String wifiMode = "";
    public static final WakeLockManager INSTANCE = new WakeLockManager();

    /** Returns whether this started keep-awake, vs. it already running. */
    public final synchronized boolean acquire(Context context) {
        // With no scheduler set, nothing is acquired and false is returned, leaving wanted
        // unchanged.
        if (scheduler == null) return false;
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        PowerManager.WakeLock varWakeLock = wakeLock;
        if (varWakeLock == null) {
            // Level 1 is a partial wake lock; it is not reference-counted, so one release frees it
            // however many times acquire ran.
            varWakeLock = powerManager.newWakeLock(1, "IxroVel:run");
            varWakeLock.setReferenceCounted(false);
            wakeLock = varWakeLock;
        }
        // The 600000 ms timeout lets the lock lapse after ten minutes unless acquire is called
        // again.
        varWakeLock.acquire(600000L);
        WifiManager.WifiLock mWifiLock = wifiLock;
        if (mWifiLock == null) {
            WifiManager wifiManager = context.getSystemService(WifiManager.class);
            WifiManager.WifiLock created = null;
            if (wifiManager != null) {
                int mode;
                // API 34 and above use mode 4, labelled low_latency; older versions use mode 3,
                // labelled high_perf.
                if (Build.VERSION.SDK_INT >= 34) {
                    mode = 4;
                } else {
                    mode = 3;
                }
                wifiMode = mode == 4 ? "low_latency" : "high_perf";
                created = wifiManager.createWifiLock(mode, "IxroVel:run");
                created.setReferenceCounted(false);
            }
            if (created != null) {
                wifiLock = created;
                mWifiLock = created;
            }
        }
        if (mWifiLock != null) {
            if (!mWifiLock.isHeld()) {
                 mWifiLock.acquire();
            }
        }
        boolean wanted2 = wanted;
        wanted = true;
        // True only on a false-to-true change; a second acquire while already wanted refreshes the
        // locks but returns false.
        return wanted2 ^ true;
    }

    public final synchronized boolean release() {
        PowerManager.WakeLock powerManager = wakeLock;
        if (powerManager != null && powerManager.isHeld()) {
            powerManager.release();
        }
        WifiManager.WifiLock wifi = wifiLock;
        if (wifi != null) {
            if (wifi.isHeld()) {
                wifi.release();
            }
        }
        boolean wanted2 = wanted;
        wanted = false;
        // True only if keep-awake was wanted before; the locks are released even when it was not.
        return wanted2;
    }
}
