/*
 * Collects evidence that the process is being inspected, modified or run off a real device, and
 * returns it as a JSON object. Each key is a category such as root, frida, hook, execmem, traced,
 * instrumentation, emulator, repackaged, scan_unavailable or debugger, and each value is a list of
 * short "source:detail" tags. evidence runs a fixed sequence of probes over files, system
 * properties, /proc entries, thread names, descriptor links, loopback ports, class lookups and
 * Build fields, recording every hit into one shared LinkedHashMap through
 * DetectionLists.addLimitedEntry. A copy of that map then takes the signature, debugger and
 * build-field results. signals calls evidence again and reduces it to a sorted, comma-joined list
 * of category names.
 */
package com.ixrovel.android;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.system.Os;

import collections.CollectionUtils;
import collections.EmptyLists;
import collections.ListUtils;
import kotlin.jvm.internal.Intrinsics;
import sequences.FilteredSequence;
import sequences.ItemSequence;
import sequences.SequenceWrapper;
import sequences.SourceSequence;
import text.LineIterator;
import text.Prefixes;
import text.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class Integrity {
    public static final Integrity INSTANCE = new Integrity();

    public static final String evidence(Context context) {
        boolean rootFileExists;
        boolean portOpen;
        boolean classFound;
        boolean repackaged;
        boolean debugged;
        boolean emulatorFileExists;
        boolean hookFileExists;
        int tracer;
        Intrinsics.checkNotNullParameter(context, "context");
        // The helper wraps the context, and its payload is cast back to Context later to get the
        // class loader for the class probe.
        FileSystemHelper fileSystemHelper = new FileSystemHelper(context);
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        // File.exists is wrapped in a catch of Throwable, so a SecurityException or any other
        // failure counts as the file being absent rather than aborting the scan.
        for (String path : (List<String>) DetectionLists.rootPaths) {
            try {
                Intrinsics.checkNotNullParameter(path, "path");
                rootFileExists = new File(path).exists();
            } catch (Throwable unused) {
                rootFileExists = false;
            }
            if (rootFileExists) {
                DetectionLists.addLimitedEntry(linkedHashMap, "root", "file:" + path);
            }
        }
        Iterator it = DetectionLists.rootProps.iterator();
        while (it.hasNext()) {
            String property = (String) it.next();
            String readSystemProperty = DetectionLists.readSystemProperty(fileSystemHelper, linkedHashMap, property);
            // A property counts as a root sign only when its value is non-blank and is not "0",
            // "false" or "stopped"; for example "1" records "prop:<name>", while "stopped" records
            // nothing.
            if (!StringUtils.isBlank(readSystemProperty) && !ListUtils.of(new String[]{"0", "false", "stopped"}).contains(readSystemProperty)) {
                DetectionLists.addLimitedEntry(linkedHashMap, "root", "prop:" + property);
            }
        }
        // The maps text is read once and reused by the frida, hook and zygisk substring checks and
        // by the executable-region scan below.
        String readFileLower = DetectionLists.readFileLower(linkedHashMap, "/proc/self/maps");
        Iterator it2 = DetectionLists.fridaNames.iterator();
        while (it2.hasNext()) {
            String fridaName = (String) it2.next();
            if (StringUtils.contains(readFileLower, fridaName)) {
                DetectionLists.addLimitedEntry(linkedHashMap, "frida", "maps:".concat(fridaName));
            }
        }
        Iterator it3 = DetectionLists.xposedNames.iterator();
        while (it3.hasNext()) {
            String hookName = (String) it3.next();
            if (StringUtils.contains(readFileLower, hookName)) {
                DetectionLists.addLimitedEntry(linkedHashMap, "hook", "maps:".concat(hookName));
            }
        }
        if (StringUtils.contains(readFileLower, "zygisk")) {
            DetectionLists.addLimitedEntry(linkedHashMap, "root", "maps:zygisk");
        }
        // mountinfo and the kernel version text are checked for the same root markers and hook
        // names; a hit is tagged "proc:" or "mount:" whichever of the two files matched.
        Iterator it4 = ListUtils.of(new String[]{"/proc/self/mountinfo", "/proc/version"}).iterator();
        while (it4.hasNext()) {
            String readFileLower2 = DetectionLists.readFileLower(linkedHashMap, (String) it4.next());
            Iterator it5 = ListUtils.of(new String[]{"kernelsu", "apatch", "magisk", "/adb/ksu", "/adb/modules"}).iterator();
            while (it5.hasNext()) {
                String rootMarker = (String) it5.next();
                if (StringUtils.contains(readFileLower2, rootMarker)) {
                    DetectionLists.addLimitedEntry(linkedHashMap, "root", "proc:".concat(rootMarker));
                }
            }
            Iterator it6 = DetectionLists.xposedNames.iterator();
            while (it6.hasNext()) {
                String mountHookName = (String) it6.next();
                if (StringUtils.contains(readFileLower2, mountHookName)) {
                    DetectionLists.addLimitedEntry(linkedHashMap, "hook", "mount:".concat(mountHookName));
                }
            }
        }
        // Each element is treated as one maps line of the form address, perms, offset, dev, inode
        // and an optional path.
        Iterator it7 = new SequenceWrapper(new SourceSequence(1, readFileLower)).iterator();
        while (it7.hasNext()) {
            String mapsLine = StringUtils.trim((String) it7.next()).toString();
            Pattern compile = Pattern.compile("\\s+");
            Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
            Intrinsics.checkNotNullParameter(mapsLine, "input");
            StringUtils.checkLimit(6);
            Matcher matcher = compile.matcher(mapsLine);
            // split a maps line into at most six whitespace-separated fields
            List fields;
            if (matcher.find()) {
                ArrayList parts = new ArrayList(6);
                int start = 0;
                do {
                    parts.add(mapsLine.subSequence(start, matcher.start()).toString());
                    start = matcher.end();
                } while (parts.size() != 5 && matcher.find());
                parts.add(mapsLine.subSequence(start, mapsLine.length()).toString());
                fields = parts;
            } else {
                fields = IoUtils.singletonOf(mapsLine.toString());
            }
            // A five-field line has no path, which marks an anonymous mapping; with an 'x' in the
            // permissions field, that mapping, a path starting "[anon:" or one containing "memfd:"
            // records "maps:anonymous-executable".
            if (fields.size() >= 5) {
                CharSequence charSequence = (CharSequence) fields.get(1);
                Intrinsics.checkNotNullParameter(charSequence, "<this>");
                if (StringUtils.indexOf(charSequence, 'x', 2) >= 0 && (fields.size() == 5 || Prefixes.startsWith((String) fields.get(5), "[anon:") || StringUtils.contains((CharSequence) fields.get(5), "memfd:"))) {
                    DetectionLists.addLimitedEntry(linkedHashMap, "execmem", "maps:anonymous-executable");
                }
            }
        }
        // The status text is searched for the first line starting with "tracerpid:"; the part
        // after its first colon is trimmed and parsed as an int.
        String readFileLower3 = DetectionLists.readFileLower(linkedHashMap, "/proc/self/status");
        LineIterator lineIterator = new LineIterator(readFileLower3);
        Object tracerLine;
        while (true) {
            if (!lineIterator.hasNext()) {
                tracerLine = null;
                break;
            }
            tracerLine = lineIterator.next();
            if (Prefixes.startsWith((String) tracerLine, "tracerpid:")) {
                break;
            }
        }
        String tracerValue = (String) tracerLine;
        // A missing line, an empty value or a non-numeric value all give 0; for example
        // "tracerpid:\t1234" gives 1234, which is above 0 and records "proc:TracerPid".
        if (tracerValue != null) {
            int indexOf = StringUtils.indexOf(tracerValue, ':', 6);
            if (indexOf != -1) {
                tracerValue = tracerValue.substring(indexOf + 1, tracerValue.length());
                Intrinsics.checkNotNullExpressionValue(tracerValue, "substring(...)");
            }
            String tracerText = StringUtils.trim(tracerValue).toString();
            if (tracerText != null) {
                Integer tracerPid;
                try {
                    tracerPid = Integer.valueOf(tracerText);
                } catch (NumberFormatException unused) {
                    tracerPid = null;
                }
                if (tracerPid != null) {
                    tracer = tracerPid.intValue();
                } else {
                    tracer = 0;
                }
            } else {
                tracer = 0;
            }
        } else {
            tracer = 0;
        }
        if (tracer > 0) {
            DetectionLists.addLimitedEntry(linkedHashMap, "traced", "proc:TracerPid");
        }
        List taskList;
        try {
            // A failure to list the thread directory is treated as no threads, and at most 256
            // thread entries are examined.
            taskList = FileSystemHelper.listDirectory("/proc/self/task");
        } catch (Throwable unused2) {
            taskList = EmptyLists.INSTANCE;
        }
        Iterator it8 = CollectionUtils.take(taskList, 256).iterator();
        while (it8.hasNext()) {
            // Frida names are matched as substrings of each thread's trimmed comm name, while
            // "gmain" and "gdbus" must match the whole name.
            String threadName = StringUtils.trim(DetectionLists.readFileLower(linkedHashMap, "/proc/self/task/" + ((String) it8.next()) + "/comm")).toString();
            Iterator it9 = DetectionLists.fridaNames.iterator();
            while (it9.hasNext()) {
                String threadFridaName = (String) it9.next();
                if (StringUtils.contains(threadName, threadFridaName)) {
                    DetectionLists.addLimitedEntry(linkedHashMap, "frida", "thread:".concat(threadFridaName));
                }
            }
            if (Intrinsics.areEqual(threadName, "gmain") || Intrinsics.areEqual(threadName, "gdbus")) {
                DetectionLists.addLimitedEntry(linkedHashMap, "instrumentation", "thread:".concat(threadName));
            }
        }
        List fdList;
        try {
            // Descriptor links are checked the same way, capped at 256 entries; a readlink failure
            // yields an empty target.
            fdList = FileSystemHelper.listDirectory("/proc/self/fd");
        } catch (Throwable unused3) {
            fdList = EmptyLists.INSTANCE;
        }
        Iterator it10 = CollectionUtils.take(fdList, 256).iterator();
        while (it10.hasNext()) {
            String fd = (String) it10.next();
            String linkTarget;
            try {
                Intrinsics.checkNotNullParameter("/proc/self/fd/".concat(fd), "path");
                String readlink = Os.readlink("/proc/self/fd/".concat(fd));
                Intrinsics.checkNotNullExpressionValue(readlink, "readlink(...)");
                linkTarget = readlink;
            } catch (Throwable unused4) {
                linkTarget = "";
            }
            // Locale.ROOT keeps the lowercasing independent of the device's language setting.
            String lowerCase = linkTarget.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            Iterator it11 = DetectionLists.fridaNames.iterator();
            while (it11.hasNext()) {
                String pipeFridaName = (String) it11.next();
                if (StringUtils.contains(lowerCase, pipeFridaName)) {
                    DetectionLists.addLimitedEntry(linkedHashMap, "frida", "pipe:".concat(pipeFridaName));
                }
            }
        }
        Iterator portIterator = ListUtils.of(new Integer[]{27042, 27043}).iterator();
        while (portIterator.hasNext()) {
            int port = ((Number) portIterator.next()).intValue();
            try {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress("127.0.0.1", port), 100);
                } catch (Throwable error) {
                    try {
                        throw error;
                    } catch (Throwable rethrown) {
                        // On a failed connect, the socket is closed before the error reaches the
                        // outer catch, so no socket is left open.
                        IoUtils.closeFinally(socket, error);
                        throw rethrown;
                    }
                }
                socket.close();
                portOpen = true;
            } catch (Throwable unused5) {
                portOpen = false;
            }
            if (portOpen) {
                DetectionLists.addLimitedEntry(linkedHashMap, "instrumentation", "loopback:" + port);
            }
        }
        Iterator it12 = DetectionLists.xposedClasses.iterator();
        while (it12.hasNext()) {
            String className = (String) it12.next();
            try {
                Intrinsics.checkNotNullParameter(className, "name");
                // Passing false to Class.forName finds the class without running its static
                // initializer, and the lookup goes through the app's own class loader.
                Class.forName(className, false, ((Context) fileSystemHelper.payload).getClassLoader());
                classFound = true;
            } catch (Throwable unused6) {
                classFound = false;
            }
            if (classFound) {
                DetectionLists.addLimitedEntry(linkedHashMap, "hook", "class:" + className);
            }
        }
        for (String hookPath : (List<String>) DetectionLists.xposedPaths) {
            try {
                Intrinsics.checkNotNullParameter(hookPath, "path");
                hookFileExists = new File(hookPath).exists();
            } catch (Throwable unused7) {
                hookFileExists = false;
            }
            if (hookFileExists) {
                DetectionLists.addLimitedEntry(linkedHashMap, "hook", "file:" + hookPath);
            }
        }
        for (String emulatorPath : (List<String>) DetectionLists.emulatorPaths) {
            try {
                Intrinsics.checkNotNullParameter(emulatorPath, "path");
                emulatorFileExists = new File(emulatorPath).exists();
            } catch (Throwable unused8) {
                emulatorFileExists = false;
            }
            if (emulatorFileExists) {
                DetectionLists.addLimitedEntry(linkedHashMap, "emulator", "file:" + emulatorPath);
            }
        }
        for (String emulatorProperty : (List<String>) DetectionLists.emulatorProps) {
            String readSystemProperty2 = DetectionLists.readSystemProperty(fileSystemHelper, linkedHashMap, emulatorProperty);
            String findEmulatorMarker = DetectionLists.findEmulatorMarker(readSystemProperty2);
            boolean contains = ListUtils.of(new String[]{"ro.kernel.qemu", "ro.boot.qemu", "ro.boot.vbox", "ro.nemu.version", "ro.ldplayer.version", "ro.bluestacks.version"}).contains(emulatorProperty);
            // An emulator property is recorded when findEmulatorMarker finds a marker in its
            // value. For the six listed properties, any non-blank value other than "0" or "false"
            // also counts; for example ro.kernel.qemu = "1" is recorded on this rule alone.
            if (findEmulatorMarker != null || (contains && !StringUtils.isBlank(readSystemProperty2) && !ListUtils.of(new String[]{"0", "false"}).contains(readSystemProperty2))) {
                DetectionLists.addLimitedEntry(linkedHashMap, "emulator", "prop:" + emulatorProperty);
            }
        }
        Iterator it13 = ListUtils.of(new String[]{"/proc/tty/drivers", "/proc/cpuinfo"}).iterator();
        while (it13.hasNext()) {
            // The tag names the marker that was found, such as "driver:<marker>", rather than the
            // file it came from.
            String findEmulatorMarker2 = DetectionLists.findEmulatorMarker(DetectionLists.readFileLower(linkedHashMap, (String) it13.next()));
            if (findEmulatorMarker2 != null) {
                DetectionLists.addLimitedEntry(linkedHashMap, "emulator", "driver:".concat(findEmulatorMarker2));
            }
        }
        // Entries written into the copy with put replace any list already under that key, so
        // "repackaged" and "debugger" always hold exactly one tag.
        LinkedHashMap linkedHashMap2 = new LinkedHashMap(linkedHashMap);
        try {
            // canUse returning false marks the app as repackaged, while an exception from it is
            // treated as not repackaged.
            repackaged = !IoUtils.canUse(context);
        } catch (Throwable unused9) {
            repackaged = false;
        }
        if (repackaged) {
            linkedHashMap2.put("repackaged", IoUtils.singletonOf("apk:signature"));
        }
        if (IoUtils.initialized) {
            List list3 = (List) linkedHashMap2.get("scan_unavailable");
            // The signer tag is appended to any existing scan_unavailable list, and only the first
            // six tags are kept.
            Iterable plus = CollectionUtils.plus(list3 == null ? EmptyLists.INSTANCE : list3, "apk:signer-unreadable");
            linkedHashMap2.put("scan_unavailable", CollectionUtils.take(plus, 6));
        }
        try {
            debugged = Debug.isDebuggerConnected() || Debug.waitingForDebugger();
        } catch (Throwable unused10) {
            debugged = false;
        }
        if (debugged) {
            linkedHashMap2.put("debugger", IoUtils.singletonOf("android:debugger"));
        }
        // The four Build fields are joined with spaces and searched as one string. A marker adds
        // "build:<marker>" to the emulator list, removing duplicates and keeping at most six; for
        // example ["file:a"] becomes ["file:a", "build:m"].
        String findEmulatorMarker3 = DetectionLists.findEmulatorMarker(Build.FINGERPRINT + " " + Build.MODEL + " " + Build.HARDWARE + " " + Build.PRODUCT);
        if (findEmulatorMarker3 != null) {
            List list4 = (List) linkedHashMap2.get("emulator");
            Iterable plus2 = CollectionUtils.plus(list4 == null ? EmptyLists.INSTANCE : list4, "build:".concat(findEmulatorMarker3));
            linkedHashMap2.put("emulator", CollectionUtils.take(CollectionUtils.distinct(plus2), 6));
        }
        String jSONObject = new JSONObject(linkedHashMap2).toString();
        Intrinsics.checkNotNullExpressionValue(jSONObject, "toString(...)");
        return jSONObject;
    }

    public static final String signals(Context context) throws IOException, JSONException {
        Intrinsics.checkNotNullParameter(context, "context");
        // Every probe runs again here, because evidence keeps no cached result.
        final Iterator<String> keys = new JSONObject(evidence(context)).keys();
        Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
        ItemSequence sequence = new FilteredSequence(new SourceSequence(0, keys));
        StringBuilder sb = new StringBuilder();
        sb.append("");
        ArrayList arrayList = new ArrayList();
        Iterator it = sequence.iterator();
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        // Keys are sorted in natural string order, and the empty prefix and suffix add no
        // brackets, so categories hook and root give "hook,root" and no categories give "".
        if (arrayList.size() > 1) {
            Collections.sort(arrayList);
        }
        int i = 0;
        for (Object obj : arrayList) {
            // The comma goes before every element except the first, so no separator trails.
            if (++i > 1) {
                sb.append(",");
            }
            IoUtils.appendElement(sb, obj, null);
        }
        sb.append("");
        return sb.toString();
    }
}
