/*
 * Hosts the app's screen. If IoUtils.canUse fails, onCreate shows only a full-screen not-genuine
 * message and leaves shell null; otherwise it shows a WebUi WebView and acts on the launch intent.
 * A null shell acts as the gate: onActivityResult and onNewIntent start nothing while it is null,
 * and onBackPressed and onDestroy skip their WebView steps. Starting the VPN either goes through
 * the system consent screen, whose result comes back under VPN_CONSENT, or starts TunService
 * directly once consent exists. On a genuine launch, onCreate also restarts the overlay service if
 * wanted, can send the task to the background, and deletes a cached apk directory on a separate
 * thread.
 */
package com.ixrovel.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

import util.FileUtils;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity implements OverlayHost {
    public static final String EXTRA_ASK_VPN = "com.ixrovel.android.ASK_VPN";
    public static final String EXTRA_BACK_TO_GAME = "com.ixrovel.android.BACK_TO_GAME";
    public static final String EXTRA_QUIET = "com.ixrovel.android.QUIET";
    public static final EmptyHolder Companion = new EmptyHolder();
    private static final String TAG = "IxroVel";
    private static final int VPN_CONSENT = 1;
    private WebUi shell;

    /**
     * The overlay service starts only when it isn't already running, the "wanted" preference in
     * "ixrovel_overlay" is true (default false), and permission to draw overlays is granted.
     */
    private final void bringBackTheBubble() {
        OverlayService.Companion.getClass();
        if (OverlayService.running) {
            return;
        }
        if (getSharedPreferences("ixrovel_overlay", 0).getBoolean("wanted", false) && Settings.canDrawOverlays(this)) {
            startService(new Intent(this, OverlayService.class));
        }
    }

    private final void goQuietIfSent(Intent intent) {
        // moveTaskToBack(true) sends the whole task to the background, whichever activity is on
        // top.
        if (intent != null && intent.getBooleanExtra(EXTRA_QUIET, false)) {
            moveTaskToBack(true);
        }
    }

    /**
     * Acts only on intents whose referrer host, as the system recorded the sender, is this app's own
     * package; requests from other apps are logged and ignored.
     */
    private final void askIfSent(Intent intent) {
        // A missing or false ASK_VPN extra means there is nothing to do.
        if (intent == null || !intent.getBooleanExtra(EXTRA_ASK_VPN, false)) {
            return;
        }
        // getReferrer prefers the sender's own EXTRA_REFERRER extras, so they are dropped first.
        getIntent().removeExtra(Intent.EXTRA_REFERRER);
        getIntent().removeExtra(Intent.EXTRA_REFERRER_NAME);
        Uri referrer = getReferrer();
        // A null referrer gives a null host, which never equals the package name, so the request
        // is ignored.
        if (!Intrinsics.areEqual(referrer != null ? referrer.getHost() : null, getPackageName())) {
            StringBuilder sb = new StringBuilder("ignored a start-the-connection request from ");
            Uri referrer2 = getReferrer();
            sb.append(referrer2 != null ? referrer2.getHost() : null);
            Log.w(TAG, sb.toString());
            return;
        }
        // prepare returns null when consent has already been granted, so the service starts at
        // once; otherwise the returned consent screen must be shown first.
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            askVpnConsent(prepare);
        } else {
            startForegroundService(new Intent(this, TunService.class));
        }
    }

    @Override
    public void askVpnConsent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "consent");
        // The outcome arrives in onActivityResult with request code VPN_CONSENT.
        startActivityForResult(intent, VPN_CONSENT);
    }

    private final void cleanOldInstallers() {
        // The deletion runs on a new thread, so onCreate returns before the disk work finishes.
        new Thread(new BackgroundTask(2, this)).start();
    }

    // Entry point used by the background task to run the cleanup.
    public static void runCleanOldInstallers(MainActivity activity) throws JSONException {
        cleanOldInstallers$lambda$0(activity);
    }

    private static final void cleanOldInstallers$lambda$0(MainActivity mainActivity) throws JSONException {
        Intrinsics.checkNotNullParameter(mainActivity, "context");
        // Removes the apk folder under the cache directory together with everything inside it.
        FileUtils.deleteRecursively(new File(mainActivity.getCacheDir(), "apk"));
        Intrinsics.checkNotNullExpressionValue(new JSONObject().put("allowed", false).put("deleted", 0).put("failed", 0), "put(...)");
    }

    @Override
    public void collapse() {
    }

    @Override
    public boolean getFloating() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a granted consent (RESULT_OK) for this request code starts TunService; on the
        // not-genuine screen shell is null and the result is ignored.
        if (this.shell != null && requestCode == VPN_CONSENT && resultCode == RESULT_OK) {
            startForegroundService(new Intent(this, TunService.class));
        }
    }

    @Override
    public void onBackPressed() {
        WebUi webUi = this.shell;
        if (webUi != null) {
            if (webUi != null) {
                // Back first walks the WebView's own history; only with no history, or with no
                // WebView at all, does the default back handling run.
                if (webUi.getWebView().canGoBack()) {
                    WebUi webUi2 = this.shell;
                    if (webUi2 != null) {
                        webUi2.getWebView().goBack();
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("shell");
                        throw null;
                    }
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("shell");
                throw null;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Notification permission is requested with request code 0 on every creation; this class
        // does not act on the answer.
        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 0);
        getWindow().setStatusBarColor(-16777216);
        // Without passing this check, the activity shows only the message and does none of the
        // VPN, overlay, quiet or cleanup steps.
        if (!IoUtils.canUse(this)) {
            TextView textView = new TextView(this);
            textView.setText(getString(R.string.not_genuine));
            textView.setTextColor(-1);
            textView.setBackgroundColor(-16777216);
            textView.setTextSize(18.0f);
            textView.setGravity(17);
            textView.setPadding(48, 48, 48, 48);
            setContentView(textView);
            return;
        }
        WebUi webUi = new WebUi(this, this);
        this.shell = webUi;
        WebView createWebView = webUi.createWebView();
        createWebView.setBackgroundColor(-16777216);
        setContentView(createWebView);
        // The bubble is restarted before going quiet, so the overlay is already starting when the
        // task moves to the background.
        askIfSent(getIntent());
        bringBackTheBubble();
        goQuietIfSent(getIntent());
        cleanOldInstallers();
    }

    @Override
    public void onDestroy() {
        WebUi webUi = this.shell;
        if (webUi != null) {
            // The "SROM" JavaScript bridge is detached before the WebView is destroyed.
            webUi.getWebView().removeJavascriptInterface("SROM");
            webUi.getWebView().destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        if (this.shell == null) {
            return;
        }
        // Only the VPN request is handled for later intents; the quiet and bubble steps run only
        // in onCreate.
        askIfSent(intent);
    }
}
