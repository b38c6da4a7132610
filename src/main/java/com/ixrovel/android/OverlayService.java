package com.ixrovel.android;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONException;

/**
 * The floating overlay: a small bubble over other apps that opens the web UI in a panel when
 * tapped. Collapsing the panel brings the bubble back.
 */
public final class OverlayService extends Service implements OverlayHost {
    /** Whether the overlay is showing right now. */
    static volatile boolean running;

    public static final EmptyHolder Companion = new EmptyHolder();

    public final Handler ui = new Handler(Looper.getMainLooper());

    WindowManager windows;
    /** The bubble, shown while the panel is closed. */
    View bubble;
    /** The open panel, or null while collapsed. Read by fetchBubbles on a background thread. */
    volatile WebUi panel;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, so a repeated start adds no second bubble.
        running = true;
        windows = getSystemService(WindowManager.class);
        TextView bubble = new TextView(this);
        bubble.setText("IxroVel");
        bubble.setTextColor(-1);
        bubble.setBackgroundColor(0xFF1565C0);
        bubble.setPadding(24, 16, 24, 16);
        bubble.setOnClickListener(view -> openPanel());
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.y = 200;
        windows.addView(bubble, params);
        this.bubble = bubble;
        // Posted once; the poller reposts itself every two seconds.
        ui.post(new OverlayPoller(this));
    }

    /** Opens the panel in a second overlay window and hides the bubble. */
    private void openPanel() {
        if (panel != null) {
            return;
        }
        WebUi webUi = new WebUi(this, this);
        // createWebView adds ?floating=1 itself, since getFloating is true here.
        WebView webView = webUi.createWebView();
        // Focusable, so the page can take typing; touches outside still reach the app below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            (int) (400 * getResources().getDisplayMetrics().density),
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        windows.addView(webView, params);
        panel = webUi;
        bubble.setVisibility(View.GONE);
    }

    /** Fetches the bubble list on a background thread. */
    public final void poll() {
        new Thread(new BackgroundTask(3, this)).start();
    }

    /** Asks the bot for the overlay bubbles and hands them to the panel, if it is open. */
    public static void fetchBubbles(OverlayService service) {
        String answer;
        try {
            answer = PythonRuntime.INSTANCE.callApi(service, "overlay.bubbles", "{}");
        } catch (JSONException e) {
            throw rethrowUnchecked(e);
        }
        WebUi panel = service.panel;
        if (panel != null) {
            panel.resolve("overlay.bubbles", answer);
        }
    }

    @Override
    public boolean getFloating() {
        return true;
    }

    /** Closes the panel, destroying its WebView, and shows the bubble again. */
    @Override
    public void collapse() {
        WebUi webUi = panel;
        if (webUi == null) {
            return;
        }
        panel = null;
        WebView webView = webUi.getWebView();
        windows.removeView(webView);
        webView.destroy();
        bubble.setVisibility(View.VISIBLE);
    }

    /** VPN consent needs an activity, so MainActivity is opened to ask for it. */
    @Override
    public void askVpnConsent(Intent intent) {
        startActivity(new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(MainActivity.EXTRA_ASK_VPN, true));
    }

    @Override
    public void onDestroy() {
        running = false;
        ui.removeCallbacksAndMessages(null);
        collapse();
        if (bubble != null) {
            windows.removeView(bubble);
            bubble = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
