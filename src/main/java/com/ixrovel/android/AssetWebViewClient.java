/*
 * Serves WebView requests from local files and hands outside links to other apps.
 * shouldInterceptRequest walks the route entries in the routes helper's payload in order, and each
 * entry whose authority and path prefix match an https URL lets its Route pick a mode. Mode 0
 * looks up a map image by bare file name, first under the unpacked bundle and then in the data
 * pack; any other mode serves a UI file from the bundle's ui folder and then from the APK's ui
 * assets. The first response found is returned, null leaves the request to the WebView, and
 * throwables are rethrown unchanged.
 */
package com.ixrovel.android;

import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AssetWebViewClient extends WebViewClient {
    /**
     * Its payload is read as a list of RouteEntry on every request, so list order decides which
     * entry wins when prefixes overlap.
     */
    public final FileSystemHelper routes;
    /**
     * Used only to reach a context for starting the viewer activity of an outside link.
     */
    public final WebView webView;

    public AssetWebViewClient(FileSystemHelper routes, WebView webView) {
        this.routes = routes;
        this.webView = webView;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            Intrinsics.checkNotNullParameter(view, "view");
            Intrinsics.checkNotNullParameter(request, "request");
            Uri url = request.getUrl();
            ArrayList matchers = (ArrayList) this.routes.payload;
            int size = matchers.size();
            for (int i = 0; i < size; i++) {
                RouteEntry matcher = (RouteEntry) matchers.get(i);
                String prefix = matcher.pathPrefix;
                Route route = null;
                // Only https requests on the matcher's authority and path prefix are handled.
                if (!url.getScheme().equals("http")
                        && (url.getScheme().equals("http") || url.getScheme().equals("https"))
                        && url.getAuthority().equals(matcher.authority) && url.getPath().startsWith(prefix)) {
                    route = matcher.route;
                }
                // An entry that does not match is skipped, and one that matches but finds no file
                // also falls through to the next entry.
                if (route == null) {
                    continue;
                }
                // replaceFirst reads the prefix as a regular expression; for prefix /maps/ and URL
                // path /maps/a.png the remaining path is a.png.
                String path = url.getPath().replaceFirst(prefix, "");
                WebUi host = route.host;
                WebResourceResponse response = null;
                switch (route.mode) {
                    case 0: {
                        ContextWrapper context = host.context;
                        Intrinsics.checkNotNullParameter(path, "path");
                        // Map names must be a bare file name, so anything with a slash or .. gives
                        // no response and the file looked up is a direct child of data/maps/game.
                        if (StringsKt.contains(path, "..", false) || StringsKt.contains(path, "/", false)) {
                            break;
                        }
                        // Type comes from the case-sensitive suffix alone: a.png is image/png,
                        // while a.jpg or A.PNG is labelled image/webp.
                        String mime = path.endsWith(".png") ? "image/png" : "image/webp";
                        String bundleDir = PythonRuntime.INSTANCE.bundleDir(context);
                        File bundle;
                        if (bundleDir != null) {
                            bundle = new File(bundleDir);
                        } else {
                            bundle = null;
                        }
                        // The unpacked bundle is searched before the downloaded data pack.
                        List roots = CollectionsKt.plus(bundle != null ? ListUtils.listOf(bundle) : CollectionsKt.emptyList(),
                                new File(context.getFilesDir(), "datapack"));
                        int rootCount = roots.size();
                        for (int j = 0; j < rootCount; j++) {
                            File root = (File) roots.get(j);
                            File mapFile = new File(root, "data/maps/game/".concat(path));
                            if (mapFile.isFile()) {
                                // isFile is checked first, so a name found in neither root leaves
                                // response null and the loop moves on to the next entry.
                                response = new WebResourceResponse(mime, null, new FileInputStream(mapFile));
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        ContextWrapper context = host.context;
                        Intrinsics.checkNotNullParameter(path, "path");
                        // Unlike mode 0, subfolders are allowed here; only paths containing .. are
                        // refused.
                        if (StringsKt.contains(path, "..", false)) {
                            break;
                        }
                        // The extension is the text after the last dot in the whole path:
                        // js/app.min.JS gives JS, which is lowered to js. A path with no dot gives
                        // an empty extension and so application/octet-stream.
                        int dot = path.lastIndexOf('.', StringsKt.getLastIndex(path));
                        String extension;
                        if (dot == -1) {
                            extension = "";
                        } else {
                            extension = path.substring(dot + 1, path.length());
                            Intrinsics.checkNotNullExpressionValue(extension, "substring(...)");
                        }
                        // Locale.ROOT keeps the lowering independent of the device language, so
                        // PNG maps to png on every device.
                        String lowerExtension = extension.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lowerExtension, "toLowerCase(...)");
                        String mime;
                        switch (lowerExtension) {
                            case "js":
                                mime = "application/javascript";
                                break;
                            case "css":
                                mime = "text/css";
                                break;
                            case "png":
                                mime = "image/png";
                                break;
                            case "svg":
                                mime = "image/svg+xml";
                                break;
                            case "html":
                                mime = "text/html";
                                break;
                            case "json":
                                mime = "application/json";
                                break;
                            case "webp":
                                mime = "image/webp";
                                break;
                            case "woff2":
                                mime = "font/woff2";
                                break;
                            default:
                                mime = "application/octet-stream";
                                break;
                        }
                        String bundleDir = PythonRuntime.INSTANCE.bundleDir(context);
                        if (bundleDir != null) {
                            // A file in the bundle's ui folder takes precedence over the copy
                            // packaged in the APK.
                            File file = new File(bundleDir, "ui/".concat(path));
                            if (file.isFile()) {
                                response = WebUi.buildResponse(host, mime, new FileInputStream(file));
                                break;
                            }
                        }
                        try {
                            InputStream stream = context.getAssets().open("ui/".concat(path));
                            Intrinsics.checkNotNullExpressionValue(stream, "open(...)");
                            response = WebUi.buildResponse(host, mime, stream);
                        } catch (Exception e) {
                            // Not packaged in the APK either: no response.
                        }
                        break;
                    }
                }
                if (response != null) {
                    return response;
                }
            }
            // No entry produced a response, so the WebView loads the URL itself.
            return null;
        } catch (Throwable thrown) {
            // rethrow is declared to return RuntimeException only so this line compiles as a
            // throw; what is actually thrown is the original throwable.
            throw rethrow(thrown);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        // Requests to the asset host stay in the WebView. Every other URL goes to an outside app,
        // and returning true cancels the WebView load.
        if (Intrinsics.areEqual(request.getUrl().getHost(), "appassets.androidplatform.net")) {
            return false;
        }
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the WebView's context is not an
        // Activity. A link that no installed app can view is dropped; the WebView load stays cancelled.
        try {
            webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException unviewable) {
        }
        return true;
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
