/*
 * Runs a Robolectric smoke test that builds MainActivity through its full setup and starts
 * OverlayService with one start command, then prints readable descriptions of the first content
 * view and of the overlay bubble.
 */
package com.ixrovel.android;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Starts the app under Robolectric and prints what MainActivity and OverlayService show. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity's own layout is the first child of the android.R.id.content frame.
        System.out.println("MainActivity shows: " + describe(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)));
        OverlayService overlay = Robolectric.buildService(OverlayService.class).create().startCommand(0, 1).get();
        System.out.println("OverlayService shows: " + describe(overlay.bubble));
    }

    private static String describe(View view) {
        // A WebView is shown by the last URL loaded into it, read from Robolectric's shadow; other
        // views fall back to String.valueOf, which gives "null" for a null view.
        if (view instanceof WebView) return "WebView at " + Shadows.shadowOf((WebView) view).getLastLoadedUrl();
        if (view instanceof TextView) return "\"" + ((TextView) view).getText() + "\"";
        return String.valueOf(view);
    }
}
