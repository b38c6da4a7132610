/*
 * Runs one of five jobs chosen by kind, and each job casts target to the type it expects, so a
 * kind paired with the wrong target type fails with a ClassCastException. Kinds 0 and 1 keep
 * WakeLockManager and the Python keep_awake module in step. Kinds 2 and 3 hand off to MainActivity
 * and OverlayService. Any other kind runs the Python update check and passes its JSON result to
 * the WebUi. Checked JSONExceptions are rethrown unchecked so run() can keep the Runnable
 * signature.
 */
package com.ixrovel.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.chaquo.python.PyObject;

import org.json.JSONException;
import org.json.JSONObject;

/** Runnable that performs one of several small tasks, selected by kind. */
public final class BackgroundTask implements Runnable {
    /**
     * Picks the job in run(); values 0 to 3 are separate jobs and any other value runs the update
     * check.
     */
    public final int kind;
    /**
     * Object the chosen job works on; its runtime type must match what that kind casts it to.
     */
    public final Object target;

    public BackgroundTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Kind 0 tells Python the lock is not held and passes the last Wi-Fi mode label
                // recorded by WakeLockManager, which stays empty until a Wi-Fi lock has been
                // created.
                Context applicationContext = ((TunService) this.target).getApplicationContext();
                Context context = applicationContext;
                try {
                    PythonRuntime runtime = PythonRuntime.INSTANCE;
                    runtime.getPython(context)
                            .getModule("ixrovel_android.keep_awake")
                            .callAttr(
                                    "held",
                                    Boolean.FALSE,
                                    WakeLockManager.wifiMode);
                } catch (Throwable throwable) {
                    // Best-effort; failures are ignored.
                }
                return;
            }
            case 1: {
                PythonRuntime runtime = PythonRuntime.INSTANCE;
                Context context1 = (Context) this.target;
                WakeLockManager manager = WakeLockManager.INSTANCE;
                boolean changed = false;
                boolean wanted;
                try {
                    // Python decides whether keep-awake is wanted; if the runtime or the call
                    // fails, the TunService running flag is used instead.
                    wanted = runtime.getPython(context1)
                            .getModule("ixrovel_android.keep_awake")
                            .callAttr("wanted")
                            .toBoolean();
                } catch (Throwable throwable) {
                    // Fall back to whether TunService is running.
                    wanted = TunService.running;
                }
                try {
                    // changed is true only when the wanted state actually flipped, so Python hears
                    // only about transitions; a failing acquire or release leaves it false and is
                    // only logged.
                    changed = wanted ? manager.acquire(context1) : manager.release();
                } catch (Throwable error) {
                    Log.w("IxroVel", "keep awake failed", error);
                }
                if (changed) {
                    // Reads the shared flag after the change instead of reusing wanted, so the
                    // report matches what WakeLockManager recorded.
                    boolean held = WakeLockManager.wanted;
                    try {
                        runtime.getPython(context1)
                                .getModule("ixrovel_android.keep_awake")
                                        .callAttr("held", held, WakeLockManager.wifiMode);
                    } catch (Throwable throwable) {
                        // Best-effort; failures are ignored.
                    }
                }
                return;
            }
            case 2:
                try {
                    MainActivity.runCleanOldInstallers((MainActivity) this.target);
                } catch (JSONException e) {
                    throw rethrowUnchecked(e);
                }
                return;
            case 3:
                OverlayService.fetchBubbles((OverlayService) this.target);
                return;
            default: {
                WebUi userInterface = (WebUi) this.target;
                ContextWrapper context = userInterface.context;
                String ret;
                try {
                    // Any exception during the check is reported as an update_failed crash and
                    // turned into a string, so resolve is still called; e.g. a message "timeout"
                    // resolves with {"result":"failed: timeout"}.
                    PyObject boot = PythonRuntime.INSTANCE.bootModule(context);
                    ret = boot.callAttr("check_and_install").toString();
                } catch (Exception e) {
                    PythonRuntime.INSTANCE.reportCrash(context, "update_failed", IoUtils.stackTraceOf(e));
                    ret = "failed: " + e.getMessage();
                }
                String result;
                try {
                    result = new JSONObject().put("result", ret).toString();
                } catch (JSONException e) {
                    throw rethrowUnchecked(e);
                }
                userInterface.resolve("update.check", result);
            }
        }
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original checked exception propagates as
        // it is; the RuntimeException return type only lets callers write throw
        // rethrowUnchecked(e).
        throw (T) thrown;
    }
}
