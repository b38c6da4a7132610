/*
 * Handles one action requested by the web UI, chosen by matching the action string. Actions start
 * or stop TunService, show, hide or collapse the overlay, open system settings screens, store the
 * chosen game, stop the game through TaskRunnable, start an update check, or install an APK. Work
 * that can block, the update check and the APK install, goes to a new thread. Replies to the page
 * go through webUi.resolve.
 */
package com.ixrovel.android;

import android.app.ActivityManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries out one native action the page asked for through SROM.native_, on the main thread.
 * Unknown actions are logged and ignored.
 */
public final class CommandTask implements Runnable {
    /**
     * webUi supplies both the context used to start services and activities and the
     * floatingSettings host that is cast to OverlayHost.
     */
    public final WebUi webUi;
    public final String action;
    public final String arg;
    public final int mode;

    public CommandTask(WebUi webUi, String action, String arg, int mode) {
        this.webUi = webUi;
        this.action = action;
        this.arg = arg;
        this.mode = mode;
    }

    @Override
    public final void run() {
        WebUi webUi = this.webUi;
        ContextWrapper context = webUi.context;
        // A switch on a String throws NullPointerException when action is null.
        switch (this.action) {
            case "vpn.start": {
                // A null consent intent means the user already allowed the VPN.
                Intent consent = VpnService.prepare(context);
                // The cast assumes floatingSettings is an OverlayHost, which can show the consent
                // screen.
                if (consent != null) {
                    ((OverlayHost) webUi.floatingSettings).askVpnConsent(consent);
                } else {
                    // A service started this way must call startForeground soon after starting, or
                    // the system stops it.
                    context.startForegroundService(new Intent(context, TunService.class));
                }
                return;
            }
            case "vpn.stop":
                // The stop is sent as a start command carrying ACTION_STOP, so TunService sees it
                // in onStartCommand and shuts itself down.
                context.startService(new Intent(context, TunService.class).setAction(TunService.ACTION_STOP));
                return;
            case "overlay.show":
                // The wish is saved before the permission check, so it is already recorded when
                // the user is sent off to grant the overlay permission.
                OverlayPreferences.setOverlayWanted(context, true);
                if (Settings.canDrawOverlays(context)) {
                    context.startService(new Intent(context, OverlayService.class));
                } else {
                    // FLAG_ACTIVITY_NEW_TASK is required because the context may be a service
                    // rather than an activity.
                    context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                return;
            case "overlay.hide":
                OverlayPreferences.setOverlayWanted(context, false);
                // stopService on a service that is not running just returns false.
                context.stopService(new Intent(context, OverlayService.class));
                return;
            case "overlay.collapse":
                ((OverlayHost) webUi.floatingSettings).collapse();
                return;
            case "battery.exempt":
                context.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            case "game.choose":
                // Mode 0 is MODE_PRIVATE; apply writes in the background, and arg is stored as
                // given.
                context.getSharedPreferences("games", 0).edit().putString("chosen", this.arg).apply();
                return;
            case "game.kill":
                // Runs on the current thread rather than a new one.
                new TaskRunnable(context.getSystemService(ActivityManager.class), webUi).run();
                return;
            case "update.check":
                // A new thread keeps the check from blocking the calling thread.
                new Thread(new BackgroundTask(4, webUi)).start();
                return;
            case "apk.install": {
                // arg is {"url": ..., "sha256": ...}; an unreadable arg is answered like a failed
                // install.
                String url;
                String sha256;
                try {
                    JSONObject request = new JSONObject(this.arg);
                    url = request.getString("url");
                    sha256 = request.getString("sha256");
                } catch (JSONException e) {
                    try {
                        String message = e.getMessage();
                        // The page gets {"ok": false, "error": ...}, the same shape as a failed
                        // install; when the exception has no message its toString is used.
                        webUi.resolve("apk.install", new JSONObject().put("ok", false)
                            .put("error", message == null ? e.toString() : message).toString());
                    } catch (JSONException thrown) {
                        // run cannot declare the checked JSONException from put, so it is rethrown
                        // unchecked.
                        throw rethrowUnchecked(thrown);
                    }
                    return;
                }
                // CallbackTask receives the URL, the context and the expected hash, and
                // InstallAndMatchFunctions wraps webUi to report the result.
                new Thread(new CallbackTask(url, context, sha256, new InstallAndMatchFunctions(webUi))).start();
                return;
            }
            default:
                Log.w("IxroVel", "unknown native action " + this.action);
        }
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Under erasure the cast to T is never checked, so the checked exception escapes without
        // being declared. The RuntimeException return type only lets callers write throw
        // rethrowUnchecked(...).
        throw (T) thrown;
    }
}
