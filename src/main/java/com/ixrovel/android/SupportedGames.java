/*
 * Checks a fixed list of package names in order and picks one to use, preferring a choice saved
 * under "chosen" in the private games preferences.
 */
package com.ixrovel.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The supported game packages, in scan order. */
public abstract class SupportedGames {
    public static final List<String> PACKAGES = Arrays.asList(
        "com.silkroad.arab",
        "com.silkroad.mb"
    );

    /** The saved choice if installed, else the first installed game, else the default package. */
    public static String chosenPackage(ContextWrapper context) {
        List<String> installed = installedGames(context);
        SharedPreferences prefs = context.getSharedPreferences("games", Context.MODE_PRIVATE);
        String chosen = prefs.getString("chosen", null);
        // A saved package that is no longer installed is ignored, and the scan result is used
        // instead.
        if (chosen != null && installed.contains(chosen)) return chosen;
        // When none are installed, the first listed package is still returned, so the result is
        // not guaranteed to be installed.
        return !installed.isEmpty() ? installed.get(0) : "com.silkroad.arab";
    }

    /**
     * Order follows PACKAGES; a package missing from the device throws NameNotFoundException and
     * is left out.
     */
    public static ArrayList<String> installedGames(ContextWrapper context) {
        ArrayList<String> installed = new ArrayList<>();
        for (String pkg : PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                installed.add(pkg);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return installed;
    }
}
