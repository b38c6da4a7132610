package com.ixrovel.android;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.content.FileProvider;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

import org.json.JSONObject;

// Background work for the JavaScript bridge. Mode 0 downloads an update APK, checks its
// SHA fingerprint and opens the installer, then reports the result to the callback.
// Mode 1 passes a call to the bot and hands its answer to the page.
public final class CallbackTask implements Runnable {
    /**
     * These fields mean different things in each mode. See the two constructors.
     */
    public final Object target;
    public final String url;
    public final String fingerprint;
    public final Object callback;

    /**
     * Mode 1: url holds uid, which is passed back with the answer. fingerprint and callback hold
     * text and msg, which are passed to callApi.
     */
    public CallbackTask(WebUi target, String uid, String text, String msg) {
        this.mode = 1;
        this.target = target;
        this.url = uid;
        this.fingerprint = text;
        this.callback = msg;
    }

    public final int mode;

    /**
     * Mode 0: url is the APK address, fingerprint the expected SHA-256 hex, and callback receives
     * the result.
     */
    public CallbackTask(String url, ContextWrapper target, String fingerprint, InstallAndMatchFunctions callback) {
        this.mode = 0;
        this.url = url;
        this.target = target;
        this.fingerprint = fingerprint;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            switch (mode) {
                case 0:
                    String updateUrl = this.url;
                    ContextWrapper context = (ContextWrapper) this.target;
                    String expectedSha = this.fingerprint;
                    InstallAndMatchFunctions respond = (InstallAndMatchFunctions) this.callback;
                    JSONObject result = new JSONObject();

                    try {
                        Uri uri = Uri.parse(updateUrl);
                        // Both scheme and host are checked before anything is downloaded.
                        if (!Intrinsics.areEqual(uri.getScheme(), "https")) {
                            throw new IllegalArgumentException("not our update server");
                        }

                        String authority = uri.getHost();
                        if (authority == null || !Intrinsics.areEqual(authority + "/", "updates.example/")) {
                            throw new IllegalArgumentException("not our update server");
                        }

                        File file = IoUtils.downloadUpdate(context, updateUrl);
                        String actualSha = IoUtils.sha256Hex(file);
                        // Compared ignoring case. A null hash counts as a mismatch, and the
                        // rejected download is deleted.
                        if (actualSha == null ? true : !actualSha.equalsIgnoreCase(expectedSha)) {
                            file.delete();
                            JSONObject jSONObjectPut = result.put("ok", false);
                            jSONObjectPut.put("error", "the download does not match its fingerprint");

                        } else if (!context.getPackageManager().canRequestPackageInstalls()) {
                            // Send the user to the setting that allows installing from this app.
                            Intent settings = new Intent(
                                "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                Uri.parse("package:" + context.getPackageName())
                            ).addFlags(268435456);

                            // The user has to grant the permission and start the update again. The
                            // result reports needsPermission.
                            context.startActivity(settings);
                            JSONObject jSONObjectPut2 = result.put("ok", false);
                            jSONObjectPut2.put("needsPermission", true);

                        } else {

                            SharedPreferences.Editor update = context.getSharedPreferences("ixrovel_apk_update", 0).edit();
                            String optString = "resume_vpn";
                            boolean running = TunService.running;

                            // Saved before the installer opens, because UpdatedReceiver reads it
                            // after the replace to bring the tunnel back.
                            update.putBoolean(optString, running).apply();

                            // The authority must match the app's FileProvider declaration, or this
                            // call throws.
                            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".apk", file);

                            Intent install = new Intent("android.intent.action.VIEW")
                                .setDataAndType(apkUri, "application/vnd.android.package-archive").addFlags(1)
                                .addFlags(268435456);

                            context.startActivity(install);
                            result.put("ok", true);

                        }
                    } catch (Exception ex) {
                        // Any failure, including a failed server check, becomes ok false with a
                        // message.
                        JSONObject failed = result.put("ok", false);
                        String message = ex.getMessage();
                        failed.put("error", message == null ? ex.toString() : message);
                    }

                    // Called exactly once per run, with whatever result was built.
                    respond.invoke(result);
                    break;

                default:
                    WebUi webUi = (WebUi) this.target;
                    String envelope = (String) this.callback;

                    String rawJSON = PythonRuntime.INSTANCE.callApi(webUi.context, this.fingerprint, envelope);
                    webUi.resolve(this.url, rawJSON);
                    break;
            }
        } catch (Throwable thrown) {
            // Anything thrown by the callback or the bot call is rethrown unchecked.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
