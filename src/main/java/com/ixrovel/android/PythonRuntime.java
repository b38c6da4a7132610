/*
 * Starts the embedded Python once per process and hands its modules to the rest of the app.
 * getPython refreshes the datapack copy, loads the native ixrovel-core library, and on the first
 * successful pass installs and activates the sealed baseline through ixrovel_boot. bootModule,
 * tapModule, bundleDir and callApi all go through getPython, so any of them can trigger that
 * first-time setup. callApi turns failures into a beacon report and an error JSON instead of
 * throwing.
 */
package com.ixrovel.android;

import android.content.Context;
import android.content.ContextWrapper;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import util.FileUtils;

/**
 * Starts Chaquopy and exposes the bundled Python modules.
 */
public final class PythonRuntime {
    /**
     * Set only after install and activate both return; if either throws it stays false and the
     * next getPython call tries again.
     */
    public static volatile boolean started = false;
    /**
     * Lets the boot module's confirm call run once per process; volatile makes the unsynchronized
     * first check see the write.
     */
    public static volatile boolean tapConfirmed = false;
    public static final PythonRuntime INSTANCE = new PythonRuntime();

    /**
     * An asset path that lists no children is copied as a single file, and otherwise it is treated
     * as a directory whose children are copied recursively.
     */
    public static void copyAssetTree(
        Context context, String path, File destination
    ) throws IOException {
        String[] children = context.getAssets().list(path);
        if (children == null) return;
        if (children.length == 0) {
            File parent = destination.getParentFile();
            if (parent != null) parent.mkdirs();
            try (
                InputStream input = context.getAssets().open(path);
                FileOutputStream output = new FileOutputStream(destination)
            ) {
                IoUtils.copyStream(input, output);
            }
            return;
        }
        destination.mkdirs();
        for (String child : children) {
            copyAssetTree(context, path + "/" + child, new File(destination, child));
        }
    }

    /**
     * Copies the bundled datapack assets to internal storage whenever the
     * recorded APK version differs from the installed one.
     */
    public static void ensureDataPack(Context context) {
        try {
            File target = new File(context.getFilesDir(), "datapack");
            File stamp = new File(target, ".apk-version");
            String wanted = String.valueOf(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0)
                .getLongVersionCode());
            // e.g. a stamp holding "42" with installed version code 42 skips the copy; any other
            // value, or no stamp, wipes the tree and copies it again.
            if (stamp.isFile() && FileUtils.readText(stamp).equals(wanted)) return;
            FileUtils.deleteRecursively(target);
            copyAssetTree(context, "datapack", target);
            // The stamp is written last, so an interrupted copy leaves no matching stamp and the
            // copy is redone next time.
            FileUtils.writeText(stamp, wanted);
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    /** Starts Python once, installing and activating the bundled baseline. */
    public synchronized Python getPython(Context context) {
        // Runs on every call, not only the first, but returns early once the stamp matches.
        ensureDataPack(context);
        System.loadLibrary("ixrovel-core");
        // Python may already be running in the process, so start is called only when isStarted
        // reports false.
        if (!Python.isStarted()) {
            Python.start(new AndroidPlatform(context.getApplicationContext()));
        }
        Python python = Python.getInstance();
        if (!started) {
            // The whole method is synchronized, so only one thread at a time can run the install
            // path.
            byte[] sealedBaseline = BaselineArchive.INSTANCE.loadBundledArchive(context);
            try {
                String baselineRoot = new File(
                    context.getFilesDir(),
                    "pybaseline"
                ).getAbsolutePath();
                python.getModule("ixrovel_boot").callAttr(
                    "install_baseline_archive",
                    sealedBaseline,
                    baselineRoot
                );
            } finally {
                // The sealed bytes are zeroed whether the install succeeds or throws; activate is
                // not reached if the install throws.
                Arrays.fill(sealedBaseline, (byte) 0);
            }
            python.getModule("ixrovel_boot")
                .callAttr("activate", context.getFilesDir().getAbsolutePath());
            started = true;
        }
        return python;
    }

    public PyObject bootModule(Context context) {
        return getPython(context).getModule("ixrovel_boot");
    }

    /**
     * Best-effort: sends the last 1500 characters of the detail to the boot
     * module's beacon. Never throws.
     */
    public void reportCrash(Context context, String kind, String detail) {
        try {
            PyObject boot = bootModule(context);
            // Keeps the tail of the detail; e.g. a 4000-character trace sends characters 2500 to
            // 3999.
            final int max = 1500;
            String trimmed = detail.length() > max
                ? detail.substring(detail.length() - max) : detail;
            boot.callAttr("beacon", kind, trimmed);
        } catch (Throwable ignored) {
        }
    }

    public PyObject tapModule(Context context) {
        PyObject tap = getPython(context).getModule("ixrovel_android.tap");
        // The first check runs outside the lock so that later calls skip synchronization once
        // confirm has run.
        if (!tapConfirmed) {
            synchronized (this) {
                if (!tapConfirmed) {
                    bootModule(context).callAttr("confirm");
                    tapConfirmed = true;
                }
            }
        }
        return tap;
    }

    /** The bundled app directory reported by the boot module, or null if none. */
    public String bundleDir(ContextWrapper context) {
        Object dir = bootModule(context).callAttr("bundle_dir");
        // A null result and an empty string both map to null.
        return dir != null && !dir.toString().isEmpty() ? dir.toString() : null;
    }

    /** JSON-in, JSON-out call into ixrovel_android.api. */
    public String callApi(Context context, String op, String args) throws JSONException {
        try {
            // tapModule runs first so that confirm has happened before any API op. A failure
            // yields {"ok":false,"error":...}, falling back to toString() when the message is
            // null; e.g. a message "bad op" gives {"ok":false,"error":"bad op"}.
            tapModule(context);
            return getPython(context).getModule("ixrovel_android.api")
                .callAttr("call", op, args).toString();
        } catch (Throwable error) {
            reportCrash(context, "api_crash", op + ": " + IoUtils.stackTraceOf(error));
            String message = error.getMessage();
            return new JSONObject().put("ok", false)
                .put("error", message != null ? message : error.toString())
                .toString();
        }
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
