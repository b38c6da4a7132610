package com.ixrovel.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.provider.Settings;

import util.FileUtils;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

// After the app has replaced itself: deletes the downloaded APKs, brings the tunnel back if it
// was running before the update, and reopens the overlay if the user wants it.
public final class UpdatedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Reacts only to the broadcast sent after this app itself was replaced.
        if (!Intrinsics.areEqual(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) return;

        // The downloaded update APKs are no longer needed once installed.
        FileUtils.deleteRecursively(new File(context.getCacheDir(), "apk"));

        SharedPreferences prefs = context.getSharedPreferences("ixrovel_apk_update", 0);
        String resumeFlag = "resume_vpn";
        boolean shouldResume = prefs.getBoolean(resumeFlag, false);
        // Removed before use, so the tunnel is resumed at most once per update.
        prefs.edit().remove(resumeFlag).apply();

        // prepare returns null only while VPN consent still holds. Otherwise a user prompt would
        // be needed, so the tunnel is not started here.
        if (shouldResume && VpnService.prepare(context) == null) {
            context.startForegroundService(new Intent(context, (Class<?>) TunService.class));
        }

        // Needs both the user's wish and the overlay permission, which can be withdrawn during the
        // update.
        if (context.getSharedPreferences("ixrovel_overlay", 0).getBoolean("wanted", false)
                && Settings.canDrawOverlays(context)) {
            try {
                context.startService(new Intent(context, (Class<?>) OverlayService.class));
            } catch (Exception ignored) {}
        }
    }
}
