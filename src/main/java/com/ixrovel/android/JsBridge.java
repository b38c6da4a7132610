/*
 * Exposes methods to page JavaScript through the WebView's JavascriptInterface mechanism, each
 * working from the shared WebUi. call runs a Python API call and waits for its string result, and
 * callAsync hands the same kind of call to a CallbackTask on a new thread. info reports a JSON
 * snapshot of app, service and permission state, and native_ queues an action on the WebUi's main
 * handler.
 */
package com.ixrovel.android;

import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsBridge {
    public final WebUi webUi;

    public JsBridge(WebUi webUi) {
        this.webUi = webUi;
    }

    @JavascriptInterface
    public final String call(String method, String args) throws JSONException {
        Intrinsics.checkNotNullParameter(method, "method");
        Intrinsics.checkNotNullParameter(args, "args");
        var contextWrapper = this.webUi.context;
        return PythonRuntime.INSTANCE.callApi(contextWrapper, method, args);
    }

    @JavascriptInterface
    public final void callAsync(String id, String method, String args) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(method, "method");
        Intrinsics.checkNotNullParameter(args, "args");
        // Each call starts its own thread and returns at once; the id is handed to the task along
        // with the method and arguments.
        new Thread(new CallbackTask(this.webUi, id, method, args)).start();
    }

    @JavascriptInterface
    public final String info() throws PackageManager.NameNotFoundException, JSONException {
        var webUi = this.webUi;
        ContextWrapper contextWrapper = webUi.context;
        var json = new JSONObject();
        Object lastError = TunService.lastError;
        // A missing last error is written as JSONObject.NULL so the vpnError key is still present,
        // since org.json drops a key that is put with a null value.
        var withVpn = json.put("vpn", TunService.running).put("vpnError", lastError == null ? JSONObject.NULL : lastError);
        var withOverlay = withVpn.put("overlay", OverlayService.running).put("overlayAllowed", Settings.canDrawOverlays(contextWrapper));
        List packages = SupportedGames.PACKAGES;
        // gameInstalled is true when at least one supported game is installed; games lists them,
        // and game gives the chosen package.
        var withGames = withOverlay.put("gameInstalled", !SupportedGames.installedGames(contextWrapper).isEmpty()).put("games", new JSONArray(SupportedGames.installedGames(contextWrapper))).put("game", SupportedGames.chosenPackage(contextWrapper));
        var powerManager = contextWrapper.getSystemService(PowerManager.class);
        var withBattery = withGames.put("batteryExempt", powerManager.isIgnoringBatteryOptimizations(contextWrapper.getPackageName()));
        int screenWatchFlag = BotAccessibilityService.DEFAULT_FLAG;
        // diagnosticCapture is always reported as false, while diagnosticSharing reads
        // remote_sharing_enabled from the diagnostic_screenshot preferences and is false when
        // unset.
        var withDiagnostics = withBattery.put("diagnosticCapture", false)
            .put("diagnosticSharing", contextWrapper.getSharedPreferences("diagnostic_screenshot", 0).getBoolean("remote_sharing_enabled", false));
        var withFloating = withDiagnostics.put("floating", ((OverlayHost)webUi.floatingSettings).getFloating());
        // bundle is the string form of the result of the Python boot module's version().
        var bundleVersion = PythonRuntime.INSTANCE.bootModule(contextWrapper).callAttr("version").toString();
        Intrinsics.checkNotNullExpressionValue(bundleVersion, "toString(...)");
        var string = withFloating.put("bundle", bundleVersion)
            .put("apk", contextWrapper.getPackageManager().getPackageInfo(contextWrapper.getPackageName(), 0).versionName)
            .put("apkCode", contextWrapper.getPackageManager().getPackageInfo(contextWrapper.getPackageName(), 0).getLongVersionCode())
            .put("cleanupAllowed", false).put("cleanupDone", true).toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    @JavascriptInterface
    public final String native_(String action, String arg) throws JSONException {
        Intrinsics.checkNotNullParameter(action, "action");
        Intrinsics.checkNotNullParameter(arg, "arg");
        var webUi = this.webUi;
        // The action runs later on the main handler; the reply is always {"ok": true} and says
        // nothing about how the action turns out.
        webUi.mainHandler.post(new CommandTask(webUi, action, arg, 1));
        var reply = new JSONObject().put("ok", true).toString();
        Intrinsics.checkNotNullExpressionValue(reply, "toString(...)");
        return reply;
    }
}
