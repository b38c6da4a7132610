/*
 * Runs one of two deferred jobs against a WebUi. Modes 0 and 1 evaluate a stored script in its
 * WebView, while the ActivityManager constructor sets mode 2, which kills the chosen game's
 * background processes.
 */
package com.ixrovel.android;

import android.app.ActivityManager;

import java.util.List;

public final class TaskRunnable implements Runnable {
    public final Object argument;
    public final com.ixrovel.android.WebUi webUi;
    public final int mode;

    /**
     * Fixes mode 2, so run skips both script cases.
     */
    public TaskRunnable(ActivityManager activityManager, com.ixrovel.android.WebUi webUi) {
        this.mode = 2;
        this.argument = activityManager;
        this.webUi = webUi;
    }

    public TaskRunnable(com.ixrovel.android.WebUi webUi, String script, int mode) {
        this.mode = mode;
        this.webUi = webUi;
        this.argument = script;
    }

    @Override
    public final void run() {
        var webUi = this.webUi;
        var argument = this.argument;
        switch (this.mode) {
            case 0: {
                var script = (String)argument;
                // The null callback discards the script's result.
                webUi.getWebView().evaluateJavascript(script, null);
                return;
            }
            case 1: {
                var script = (String)argument;
                // Does the same as mode 0.
                webUi.getWebView().evaluateJavascript(script, null);
                return;
            }
        }
        // Any other mode kills the background processes of the chosen game.
        var activityManager = (android.app.ActivityManager)argument;
        List packages = com.ixrovel.android.SupportedGames.PACKAGES;
        // The package is looked up when run executes, not when the task is built.
        activityManager.killBackgroundProcesses(com.ixrovel.android.SupportedGames.chosenPackage(webUi.context));
    }
}
