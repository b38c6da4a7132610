/*
 * Writes the overlay opt-in flag to the private ixrovel_overlay preferences file; apply() saves it
 * in the background without blocking the caller.
 */
package com.ixrovel.android;

import android.content.ContextWrapper;

/** Single opt-in flag persisted in SharedPreferences. */
public final class OverlayPreferences {
    public static void setOverlayWanted(ContextWrapper context, boolean wanted) {
        context.getSharedPreferences("ixrovel_overlay", 0).edit().putBoolean("wanted", wanted).apply();
    }
}
