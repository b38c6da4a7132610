package com.ixrovel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.chaquo.python.Python;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebUiTest {
    MainActivity activity;
    WebUi webUi;
    WebView webView;

    @Before
    public void openTheUi() {
        TunServiceTest.freshBot();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webUi = new WebUi(activity, activity);
        webView = webUi.createWebView();
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    WebResourceResponse get(String url) {
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request(url));
    }

    @Test
    public void theUiOpensThePackagedPageWithTheBridge() throws Exception {
        assertEquals("https://appassets.androidplatform.net/ui/index.html?v=stub-1", shadowOf(webView).getLastLoadedUrl());
        WebResourceResponse page = get("https://appassets.androidplatform.net/ui/index.html");
        assertEquals("text/html", page.getMimeType());
        // Pages must be served with caching turned off, so each load gets the current packaged
        // file.
        assertEquals("no-store, no-cache, must-revalidate", page.getResponseHeaders().get("Cache-Control"));
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("SROMResolve"));
        // A path escaping /ui/ through .., plain http, or a file that does not exist each get
        // null, which leaves the request to the WebView itself.
        assertNull(get("https://appassets.androidplatform.net/ui/../AndroidManifest.xml"));
        assertNull(get("http://appassets.androidplatform.net/ui/index.html"));
        assertNull(get("https://appassets.androidplatform.net/ui/missing.js"));
    }

    @Test
    public void mapImagesComeFromTheDataPack() {
        WebResourceResponse map = get("https://appassets.androidplatform.net/maps/placeholder.png");
        assertEquals("image/png", map.getMimeType());
        // Only a file directly under /maps/ is served, and a nested path gets null.
        assertNull(get("https://appassets.androidplatform.net/maps/a/placeholder.png"));
    }

    @Test
    public void outsideLinksLeaveTheWebView() {
        // Pages on the asset host return false, so they stay inside the WebView.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://appassets.androidplatform.net/ui/x.html")));
        // Another host is handed off as ACTION_VIEW with the same URL, and true stops the WebView
        // from loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://example.org/help")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/help", opened.getDataString());
        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // and the test still expects true with no exception escaping.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("nothing-views-this:x")));
    }

    @Test
    public void bridgeCallsAnswerFromTheBotAndFailuresReportACrash() throws Exception {
        JsBridge bridge = new JsBridge(webUi);
        JSONObject answer = new JSONObject(bridge.call("status", "{\"a\":1}"));
        assertTrue(answer.getBoolean("ok"));
        assertEquals("status", answer.getString("op"));
        JSONObject failed = new JSONObject(bridge.call("status", "not json"));
        assertFalse(failed.getBoolean("ok"));
        assertEquals("api_crash", Python.bootBeaconKind);

        // The task's answer must reach the page through SROMResolve with the callback id 7 as its
        // first argument, once the main looper runs.
        new CallbackTask(webUi, "7", "status", "{}").run();
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.SROMResolve && window.SROMResolve(\"7\", "));
    }

    @Test
    public void infoReportsTheStatus() throws Exception {
        JSONObject info = new JSONObject(new JsBridge(webUi).info());
        assertFalse(info.getBoolean("vpn"));
        assertEquals("com.silkroad.arab", info.getString("game"));
        assertFalse(info.getBoolean("floating"));
        assertEquals("stub-1", info.getString("bundle"));
        assertEquals(40, info.getLong("apkCode"));
    }

    @Test
    public void nativeActionsReachTheirParts() throws Exception {
        JsBridge bridge = new JsBridge(webUi);
        // game.choose answers at once, and the chosen package is checked in the games preferences
        // below.
        assertEquals("{\"ok\":true}", bridge.native_("game.choose", "com.silkroad.mb"));
        bridge.native_("vpn.stop", "");
        bridge.native_("overlay.show", "");
        bridge.native_("update.check", "");
        // Lets actions that the bridge queued on the main looper run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.silkroad.mb", activity.getSharedPreferences("games", 0).getString("chosen", null));
        // vpn.stop sends ACTION_STOP to the tunnel service, and overlay.show records that the
        // overlay is wanted and opens the overlay permission screen, since this test grants no
        // overlay permission.
        assertEquals(TunService.ACTION_STOP, shadowOf(activity).getNextStartedService().getAction());
        assertTrue(activity.getSharedPreferences("ixrovel_overlay", 0).getBoolean("wanted", false));
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void updatesComeOnlyFromTheUpdateServerAndAnswerThePage() {
        // A download URL that is not on the update server is refused, and the refusal must show up
        // in the script evaluated on the page.
        new CallbackTask("http://updates.example/app.apk", activity, "00", new InstallAndMatchFunctions(webUi)).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("not our update server"));
        new BackgroundTask(4, webUi).run();
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The update.check result is passed as a quoted JSON string, which is why the quotes
        // inside it are escaped.
        assertTrue(script, script.startsWith("window.SROMResolve && window.SROMResolve(\"update.check\", \"{\\\"result\\\""));
    }
}
