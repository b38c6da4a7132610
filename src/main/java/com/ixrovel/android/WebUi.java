package com.ixrovel.android;

import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import collections.MapUtils;

import kotlin.jvm.internal.Intrinsics;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * The app's UI: a WebView whose pages under /ui/ and /maps/ are served by local handlers, with
 * the "SROM" JavaScript bridge. Answers from the bot come back to the page through
 * window.SROMResolve.
 */
public final class WebUi {
    public final ContextWrapper context;
    /**
     * Always the OverlayHost given to the constructor, kept as a ContextWrapper. createWebView
     * casts it back.
     */
    public final ContextWrapper floatingSettings;

    public WebUi(ContextWrapper context, OverlayHost floatingSettings) {
        this.context = context;
        this.floatingSettings = (ContextWrapper) floatingSettings;
    }

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public WebView webView;

    // Served responses are never cached.
    public static final WebResourceResponse buildResponse(WebUi webUi, String mime, InputStream stream) {
        // The charset is declared utf-8 whatever the mime type.
        WebResourceResponse response = new WebResourceResponse(mime, "utf-8", stream);
        HeaderPair[] noCache = {
            new HeaderPair("Cache-Control", "no-store, no-cache, must-revalidate"),
            new HeaderPair("Pragma", "no-cache"),
            new HeaderPair("Expires", "0")
        };
        // Capacity (int)(3 / 0.75 + 1) = 5 holds the three headers without a resize.
        LinkedHashMap<String, String> headers = new LinkedHashMap<>((int) (3 / 0.75F + 1.0F));
        MapUtils.putAll(headers, noCache);
        response.setResponseHeaders(headers);
        return response;
    }

    public final WebView createWebView() {
        // Two routes: /ui/ for the page and its assets, /maps/ for the map images.
        ArrayList<RouteSpec> specs = new ArrayList<>();
        Route uiHandler = new Route(this, 1);
        specs.add(new RouteSpec("/ui/", uiHandler));
        Route mapHandler = new Route(this, 0);
        specs.add(new RouteSpec("/maps/", mapHandler));
        ArrayList<RouteEntry> entries = new ArrayList<>();
        for (RouteSpec spec : specs) {
            String path = spec.path;
            Route handler = spec.handler;
            entries.add(new RouteEntry(path, handler));
        }
        FileSystemHelper routes = new FileSystemHelper(entries);
        WebView webView = new WebView(context);

        // Transparent, so whatever lies behind the WebView shows through.
        webView.setBackgroundColor(0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // The handlers serve every file: no file or content access.
        webView.getSettings().setAllowFileAccess(false);
        // File and content URLs are refused. Pages reach files only through the /ui/ and /maps/
        // routes.
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new AssetWebViewClient(routes, webView));
        // Every page loaded in this WebView sees the bridge as window.SROM.
        webView.addJavascriptInterface(new JsBridge(this), "SROM");
        this.webView = webView;
        // floating=1 tells the page it runs in the overlay; v= carries the Python side's version.
        String suffix = ((OverlayHost) floatingSettings).getFloating() ? "?floating=1" : "";
        // Example: in the overlay the URL ends in "?floating=1&v=...", otherwise in "?v=...".
        String query = suffix.length() == 0 ? "?" : "&";
        String call = PythonRuntime.INSTANCE.bootModule(context).callAttr("version").toString();
        // Encoded so a version with spaces or '&' stays one query value.
        String version = Uri.encode(call);
        getWebView().loadUrl("https://appassets.androidplatform.net/ui/index.html" + suffix + query + "v=" + version);
        return getWebView();
    }

    public final WebView getWebView() {
        WebView webView = this.webView;
        // Throws until createWebView has run.
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        return webView;
    }

    // Hands the answer for a bridge call to the page, on the main thread; both strings are
    // quoted as JavaScript string literals.
    public final void resolve(String id, String json) {
        // JSONObject.quote makes each string a quoted, escaped JavaScript literal. The && skips
        // the call if the page has not defined SROMResolve yet.
        String script = "window.SROMResolve && window.SROMResolve(" + JSONObject.quote(id) + ", " + JSONObject.quote(json) + ")";
        // Posted to the main looper, since the WebView is used on that thread and resolve is
        // called from background work.
        mainHandler.post(new TaskRunnable(this, script, 1));
    }
}
