package com.ixrovel.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The names, paths and properties Integrity probes for, and its evidence helpers. */
public final class DetectionLists {
    public static final List<String> rootPaths = List.of(
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/system/sbin/su",
        "/vendor/bin/su",
        "/data/local/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/system/app/Superuser.apk",
        "/data/adb/magisk",
        "/data/adb/ksu",
        "/data/adb/ap");

    /** Properties whose set value means root. */
    public static final List<String> rootProps = List.of(
        "init.svc.su",
        "init.svc.magisk_daemon",
        "init.svc.magiskd",
        "persist.sys.root_access");

    public static final List<String> xposedNames = List.of(
        "xposed", "lsposed", "edxposed", "riru", "lspd");

    public static final List<String> fridaNames = List.of(
        "frida", "gum-js-loop", "linjector", "frida-agent", "frida-gadget");

    public static final List<String> xposedClasses = List.of(
        "de.robv.android.xposed.XposedBridge",
        "de.robv.android.xposed.XposedHelpers",
        "org.lsposed.lspd.core.Main");

    public static final List<String> xposedPaths = List.of(
        "/system/framework/XposedBridge.jar",
        "/system/lib/libxposed_art.so",
        "/data/adb/lspd",
        "/data/adb/modules/zygisk_lsposed",
        "/data/adb/modules/riru_lsposed");

    public static final List<String> emulatorPaths = List.of(
        "/dev/qemu_pipe",
        "/dev/socket/qemud",
        "/dev/goldfish_pipe",
        "/system/lib/libc_malloc_debug_qemu.so",
        "/system/bin/qemu-props",
        "/system/bin/nox-prop",
        "/system/bin/ldinit");

    /**
     * The first six are flag properties: any set value counts. The rest count only when their
     * value holds an emulator marker.
     */
    public static final List<String> emulatorProps = List.of(
        "ro.kernel.qemu",
        "ro.boot.qemu",
        "ro.boot.vbox",
        "ro.nemu.version",
        "ro.ldplayer.version",
        "ro.bluestacks.version",
        "ro.hardware",
        "ro.product.model",
        "ro.product.device",
        "ro.product.manufacturer");

    private static final List<String> emulatorMarkers = List.of(
        "goldfish", "ranchu", "qemu", "vbox", "genymotion", "nox", "bluestacks", "ldplayer",
        "sdk_gphone", "emulator", "android sdk built for x86");

    private DetectionLists() {
    }

    /** Adds entry under category once, keeping at most six entries per category. */
    public static void addLimitedEntry(Map map, String category, String entry) {
        List<String> entries = (List<String>) map.get(category);
        if (entries == null) {
            entries = new ArrayList<>();
            map.put(category, entries);
        }
        if (entries.size() < 6 && !entries.contains(entry)) {
            entries.add(entry);
        }
    }

    /** The file's text in lowercase, or "" with a scan_unavailable entry when it cannot be read. */
    public static String readFileLower(Map map, String path) {
        try {
            return FileSystemHelper.readProcFile(path).toLowerCase(Locale.ROOT);
        } catch (Throwable e) {
            addLimitedEntry(map, "scan_unavailable", "file:" + path);
            return "";
        }
    }

    /**
     * The system property's value, or "" when unset. A failed read also adds a scan_unavailable
     * entry.
     */
    public static String readSystemProperty(FileSystemHelper helper, Map map, String name) {
        try {
            Object value = Class.forName("android.os.SystemProperties")
                .getMethod("get", String.class)
                .invoke(null, name);
            return value == null ? "" : value.toString();
        } catch (Throwable e) {
            addLimitedEntry(map, "scan_unavailable", "prop:" + name);
            return "";
        }
    }

    /** The first emulator marker the text contains, ignoring case, or null. */
    public static String findEmulatorMarker(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String marker : emulatorMarkers) {
            if (lower.contains(marker)) {
                return marker;
            }
        }
        return null;
    }
}
