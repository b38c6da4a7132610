// Stand-in for Chaquopy's com.chaquo.python.Python: no interpreter; it plays the bot's Python
// modules (ixrovel_boot, ixrovel_android.api, .tap and .keep_awake) in plain Java, computing
// answers from what it is given. The public static fields hold what the modules were told, for
// tests to read; reset() clears them and the started flag.
package com.chaquo.python;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.security.SecureRandom;

public class Python {
    /** Stand-in for Chaquopy's Python.Platform. */
    public static class Platform {
    }

    // ixrovel_boot
    /** A copy of the bytes install_baseline_archive got (never opened), or null. */
    public static byte[] bootBaseline;
    public static String bootBaselineRoot;
    public static String bootActivatedDir;
    public static String bootBeaconKind;
    public static String bootBeaconDetail;
    public static int bootConfirmCount;

    // ixrovel_android.tap
    /** "user:password" for the relay, made when Python starts. */
    public static String tapCredential;
    public static boolean tapStarted;
    public static int tapPort;

    // ixrovel_android.keep_awake
    /** The last held(held, mode) report, or null before any. */
    public static Boolean keepAwakeHeld;
    public static String keepAwakeMode;

    public static final String VERSION = "stub-1";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static Python instance;

    private Python() {
    }

    public static synchronized void start(Platform platform) {
        if (platform == null) throw new NullPointerException("platform");
        if (instance != null) throw new IllegalStateException("Python already started");
        tapCredential = hex(8) + ":" + hex(16);
        instance = new Python();
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    /** Stops the stand-in interpreter and forgets everything the modules were told. */
    public static synchronized void reset() {
        // Chaquopy offers no such reset: there, Python can be started only once and stays for the
        // life of the process.
        instance = null;
        bootBaseline = null;
        bootBaselineRoot = null;
        bootActivatedDir = null;
        bootBeaconKind = null;
        bootBeaconDetail = null;
        bootConfirmCount = 0;
        tapCredential = null;
        tapStarted = false;
        tapPort = 0;
        keepAwakeHeld = null;
        keepAwakeMode = null;
    }

    public PyObject getModule(String name) {
        switch (String.valueOf(name)) {
            case "ixrovel_boot":
            case "ixrovel_android.api":
            case "ixrovel_android.tap":
            case "ixrovel_android.keep_awake":
                return new PyObject(null, name);
            default:
                // Chaquopy throws PyException, a RuntimeException subclass, for a missing module.
                // This plain RuntimeException, which call also uses for each of its errors, is not
                // caught by a catch of PyException.
                throw new RuntimeException("ModuleNotFoundError: No module named '" + name + "'");
        }
    }

    /** Calls module.attr(*args) and returns the result, null standing for None. */
    static synchronized Object call(String module, String attr, Object[] args) {
        switch (module + "." + attr) {
            case "ixrovel_boot.install_baseline_archive":
                arity(attr, args, 2, 2);
                if (!(args[0] instanceof byte[])) throw typeError(attr + "() needs bytes");
                bootBaseline = ((byte[]) args[0]).clone();
                bootBaselineRoot = text(attr, args[1]);
                return null;
            case "ixrovel_boot.activate":
                arity(attr, args, 1, 1);
                bootActivatedDir = text(attr, args[0]);
                return null;
            case "ixrovel_boot.version":
                arity(attr, args, 0, 0);
                return VERSION;
            case "ixrovel_boot.beacon":
                arity(attr, args, 2, 2);
                bootBeaconKind = text(attr, args[0]);
                bootBeaconDetail = text(attr, args[1]);
                return null;
            case "ixrovel_boot.confirm":
                arity(attr, args, 0, 0);
                bootConfirmCount++;
                return null;
            case "ixrovel_boot.bundle_dir":
                arity(attr, args, 0, 0);
                return System.getProperty("ixrovel.bundleDir", "");
            case "ixrovel_boot.check_and_install":
                arity(attr, args, 0, 0);
                return "up to date";
            case "ixrovel_android.api.call":
                arity(attr, args, 2, 2);
                return apiCall(args[0], args[1]);
            case "ixrovel_android.tap.credential":
                arity(attr, args, 0, 0);
                return tapCredential;
            case "ixrovel_android.tap.start":
                arity(attr, args, 1, 2);
                if (!(args[0] instanceof Integer)) throw typeError(attr + "() port must be int");
                tapPort = (Integer) args[0];
                tapStarted = true;
                return Boolean.TRUE;
            case "ixrovel_android.tap.port":
                arity(attr, args, 0, 0);
                return tapPort;
            case "ixrovel_android.tap.routes":
                arity(attr, args, 0, 0);
                return System.getProperty("ixrovel.routes", "");
            case "ixrovel_android.keep_awake.wanted":
                arity(attr, args, 0, 0);
                return tapStarted;
            case "ixrovel_android.keep_awake.held":
                arity(attr, args, 2, 2);
                if (!(args[0] instanceof Boolean)) throw typeError(attr + "() held must be bool");
                keepAwakeHeld = (Boolean) args[0];
                keepAwakeMode = args[1] == null ? null : text(attr, args[1]);
                return null;
            default:
                throw new RuntimeException(
                    "AttributeError: module '" + module + "' has no attribute '" + attr + "'");
        }
    }

    /** {"ok":true,"op":op,"args":<args parsed>}, or a JSONDecodeError when args is not JSON. */
    private static String apiCall(Object op, Object args) {
        if (!(args instanceof String)) {
            throw typeError("the JSON object must be str, not " + (args == null ? "NoneType" : args.getClass().getSimpleName()));
        }
        String json = ((String) args).trim();
        Object parsed;
        try {
            JSONTokener tokener = new JSONTokener(json);
            parsed = tokener.nextValue();
            // org.json reads a bare word as a string; Python's json does not.
            if (parsed instanceof String && !json.startsWith("\"")) {
                throw new JSONException("Expecting value: line 1 column 1 (char 0)");
            }
            if (tokener.more()) throw new JSONException("Extra data");
            return new JSONObject()
                .put("ok", true)
                .put("op", op == null ? JSONObject.NULL : op)
                .put("args", parsed)
                .toString();
        } catch (JSONException e) {
            throw new RuntimeException("json.decoder.JSONDecodeError: " + e.getMessage(), e);
        }
    }

    private static void arity(String attr, Object[] args, int min, int max) {
        if (args.length < min || args.length > max) {
            throw typeError(attr + "() takes " + (min == max ? "" + min : min + " to " + max)
                + " positional arguments but " + args.length + " were given");
        }
    }

    private static String text(String attr, Object value) {
        if (!(value instanceof String)) throw typeError(attr + "() needs str arguments");
        return (String) value;
    }

    private static RuntimeException typeError(String message) {
        return new RuntimeException("TypeError: " + message);
    }

    private static String hex(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
