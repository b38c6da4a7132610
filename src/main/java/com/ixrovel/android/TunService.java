package com.ixrovel.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.chaquo.python.PyObject;

import text.Ipv4Matcher;
import text.LineIterator;
import text.StringUtils;

import collections.CollectionSize;
import collections.EmptyLists;
import collections.ListUtils;

import util.FileUtils;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The tunnel: a VPN that takes the installed game's traffic to the game servers and hands it
 * to the bot's local SOCKS5 relay through the native tun2socks service.
 */
public final class TunService extends VpnService {

    /**
     * An intent with this action stops the tunnel and the service instead of starting it.
     */
    public static final String ACTION_STOP = "com.ixrovel.android.STOP";

    /** Always routed, and always first, whatever server list the bot gives. */
    public static final String WORLD_HOST = "18.185.201.123";

    private static final int NOTIFICATION_ID = 1;

    private static final String CHANNEL_ID = "ixrovel";
    private static final int SOCKS_PORT = 1080;
    /**
     * The tunnel's own address, given to the VPN as a /32 and repeated as ipv4 in the tun2socks
     * config. Both uses read this constant.
     */
    private static final String TUN_ADDRESS = "10.77.0.2";
    /**
     * Used for both the VPN interface and the tun2socks config, so the two always agree.
     */
    private static final int MTU = 8500;

    private static final String TAG = "IxroVel";

    /** Whether the tunnel is up right now. */
    static volatile boolean running;
    /** Why the last start failed, or null. */
    static volatile String lastError;

    public static final EmptyHolder2 Companion = new EmptyHolder2();

    private ParcelFileDescriptor tun;
    private static final Ipv4Matcher IPV4 = new Ipv4Matcher();

    private Notification notification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "IxroVel", NotificationManager.IMPORTANCE_LOW));
        PendingIntent openApp = PendingIntent.getActivity(
            this, 0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE
        );
        return new Notification
            .Builder(this, CHANNEL_ID)
            .setContentTitle("IxroVel")
            .setContentText("متصل باللعبة")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentIntent(openApp)
            .setOngoing(true)
            .build();
    }

    /**
     * The game servers to route: {@link #WORLD_HOST} first, then the IPv4 addresses the bot
     * lists, without duplicates. If the bot gives no list, {@link #WORLD_HOST} alone.
     */
    private List<String> routes(PyObject api) {
        List<String> dynamic;
        try {
            String joined = api.callAttr("routes").toString();
            List<String> candidates = StringUtils.split(joined, new String[]{","}, 6);
            ArrayList<String> trimmed = new ArrayList<>(CollectionSize.sizeOf(candidates));
            for (String s : candidates) trimmed.add(StringUtils.trim(s).toString());
            ArrayList<String> ips = new ArrayList<>();
            dynamic = ips;
            for (String address : trimmed) {
                // Only entries that match as IPv4 addresses are kept, since each one becomes a /32
                // route. In the example, x is dropped.
                if (IPV4.pattern.matcher(address).matches()) ips.add(address);
            }
        } catch (Exception e) {
            Log.w(TAG, "the bot gave no server list; routing القمر only", e);
            // Any failure of the call falls back to WORLD_HOST alone instead of failing the start.
            dynamic = EmptyLists.INSTANCE;
        }
        List<String> world = IoUtils.singletonOf(WORLD_HOST);
        ArrayList<String> arrayList = new ArrayList<>(world.size() + dynamic.size());
        arrayList.addAll(world);
        arrayList.addAll(dynamic);
        return ListUtils.distinctList(arrayList);
    }

    /**
     * Starts the bot's SOCKS5 relay and returns its port. If start(port, True) fails, the
     * relay is started with the port alone and {@link #SOCKS_PORT} is used.
     */
    private int startRelay(PyObject api) {
        Object[] args = {Integer.valueOf(SOCKS_PORT), Boolean.TRUE};
        Boolean started = null;
        try {
            // Only an exception leaves started null and takes the one-argument path. A call that
            // returns false fails the start below.
            started = api.callAttr("start", args).toBoolean();
        } catch (Exception e) {
            // fall back to start(port) below
        }
        if (started == null) {
            if (!api.callAttr("start", args[0]).toBoolean()) {
                throw new IllegalStateException("the bot's relay did not start");
            }
            // On the one-argument path the port is never asked for.
            return SOCKS_PORT;
        }
        if (!started) {
            throw new IllegalStateException("the bot's relay did not start");
        }
        int port = SOCKS_PORT;
        try {
            port = api.callAttr("port").toInt();
        } catch (Exception e2) {
            // keep the default port
        }
        // A port of zero or less, or a failed port call, falls back to SOCKS_PORT.
        return port > 0 ? port : SOCKS_PORT;
    }

    private void startTunnel() throws PackageManager.NameNotFoundException, IOException, IllegalAccessException, InvocationTargetException {
        // A repeated start command while the descriptor is open does nothing.
        if (tun != null) return;

        // Cleared here so a start that gets through leaves no stale error.
        lastError = null;

        // Package names of the supported games installed on this phone: only their traffic
        // goes through the VPN.
        List<String> apps = SupportedGames.installedGames(this);
        // With no supported game installed there is nothing to route, so the start fails before
        // the bot is touched.
        if (apps.isEmpty()) {
            throw new IllegalStateException("the game (" + ListUtils.joinAll(SupportedGames.PACKAGES, null, 63) + ") is not installed");
        }

        PyObject api = PythonRuntime.INSTANCE.tapModule(this);

        // "user:password" for the bot's SOCKS5 relay.
        String joined = api.callAttr("credential").toString();
        List<String> rawCredential = StringUtils.split(joined, new String[]{":"}, 2);
        // The relay is started before the VPN is established, so its port is known when the config
        // is written.
        int socksPort = startRelay(api);
        List<String> tunnels = routes(api);

        // Each address below is routed as a single host. All other traffic stays off the VPN.
        Builder builder = new Builder()
            .setSession("IxroVel")
            .setMtu(MTU)
            .addAddress(TUN_ADDRESS, 32);
        for (String prefix : tunnels) {
            builder.addRoute(prefix, 32);
        }

        for (String app : apps) {
            builder.addAllowedApplication(app);
        }

        // null when the app is no longer allowed to run the VPN.
        ParcelFileDescriptor established = builder.establish();
        if (established == null) {
            throw new IllegalStateException("Android refused the VPN (permission revoked?)");
        }

        // Stored before anything later can fail, so the stopTunnel call on failure closes this
        // descriptor.
        tun = established;

        File configFile = new File(getCacheDir(), "tunnel.yml");

        // The first two parts of the credential become username and password, each inside single
        // quotes in the YAML.
        String tunnelConfig = "\n            tunnel:\n              mtu: " + MTU + "\n              ipv4: " + TUN_ADDRESS + "\n            socks5:\n              port: " + socksPort + "\n              address: 127.0.0.1\n              udp: 'udp'\n              username: '" + rawCredential.get(0) + "'\n              password: '" + rawCredential.get(1) + "'" + "\n            misc:\n              log-level: warn\n            ";

        // Trim the indent: drop the common leading whitespace and a blank first and last line.
        LineIterator lineIterator = new LineIterator(tunnelConfig);
        List<String> lines;
        if (!lineIterator.hasNext()) {
            lines = EmptyLists.INSTANCE;
        } else {
            String first = (String) lineIterator.next();
            if (!lineIterator.hasNext()) {
                lines = IoUtils.singletonOf(first);
            } else {
                ArrayList<String> all = new ArrayList<>();
                all.add(first);
                while (lineIterator.hasNext()) {
                    all.add((String) lineIterator.next());
                }
                lines = all;
            }
        }
        // Blank lines are left out of the indent count only. They are still passed through the
        // trimming below.
        ArrayList<String> filled = new ArrayList<>();
        for (String line : lines) {
            if (!StringUtils.isBlank(line)) filled.add(line);
        }
        ArrayList<Integer> indents = new ArrayList<>(CollectionSize.sizeOf(filled));
        for (String line : filled) {
            int width = line.length();
            for (int j = 0; j < line.length(); j++) {
                char c = line.charAt(j);
                if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                    width = j;
                    break;
                }
            }
            indents.add(width);
        }
        Integer minIndent = null;
        for (Integer width : indents) {
            if (minIndent == null || minIndent.compareTo(width) > 0) minIndent = width;
        }
        // Example: every filled line starts with 12 spaces, so indent is 12 and "
        // tunnel:" becomes "tunnel:". With no filled line the indent is 0.
        int indent = minIndent != null ? minIndent : 0;
        int lastIndex = lines.size() - 1;
        ArrayList<String> kept = new ArrayList<>();
        int index = 0;
        for (String line : lines) {
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            String unindented;
            // The text starts with "\n" and ends in a whitespace-only line, so the first and last
            // lines are blank and dropped here. Blank lines in between stay.
            if ((index == 0 || index == lastIndex) && StringUtils.isBlank(line)) {
                unindented = null;
            } else {
                if (indent < 0) {
                    throw new IllegalArgumentException("Requested character count " + indent + " is less than zero.");
                }
                // A line shorter than the indent becomes empty rather than throwing.
                unindented = line.substring(Math.min(indent, line.length()));
            }
            if (unindented != null) kept.add(unindented);
            index++;
        }
        StringBuilder config = new StringBuilder(tunnelConfig.length());
        ListUtils.joinTo(kept, config, "\n", "", "", "...", null);

        // Written on every start, since the port and credential come from the bot each time.
        FileUtils.writeText(configFile, config.toString());
        // The native side reads the config from this path and gets the VPN descriptor by its
        // number.
        boolean started = TProxyService.TProxyStartService(configFile.getAbsolutePath(), established.getFd());
        if (!started) {
            throw new IllegalStateException("the native tunnel did not start");
        }
        // Set only after the native tunnel started, so stopTunnel calls TProxyStopService only
        // when it was started.
        running = true;
        // Every 15 seconds, on one background thread, while the tunnel is up.
        synchronized (WakeLockManager.INSTANCE) {
            // Only one scheduler exists at a time, across starts too. stopTunnel shuts it down and
            // clears it under the same lock, so the next start schedules again.
            if (WakeLockManager.scheduler == null) {
                Context appContext = getApplicationContext();
                ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
                // The first run starts at once. Each later run starts 15 seconds after the
                // previous one ends.
                service.scheduleWithFixedDelay(new BackgroundTask(1, appContext), 0L, 15L, TimeUnit.SECONDS);
                WakeLockManager.scheduler = service;
            }
        }

        Log.i(TAG, "tunnel up: " + ListUtils.joinAll(apps, null, 63) + " -> " + tunnels.size() + " game servers via the bot");
    }

    private void stopTunnel() {
        try {
            synchronized (WakeLockManager.INSTANCE) {
                ExecutorService executor = WakeLockManager.scheduler;
                if (executor != null) {
                    executor.shutdownNow();
                }
                WakeLockManager.scheduler = null;
            }
            // Runs on a new thread of its own, since the scheduler was just shut down.
            if (WakeLockManager.INSTANCE.release()) {
                new Thread(new BackgroundTask(0, this)).start();
            }
            if (running) {
                TProxyService.TProxyStopService();
            }
            running = false;
            // The descriptor is closed only after the native tunnel, which was handed its number,
            // has stopped.
            ParcelFileDescriptor parcelFileDescriptor = tun;
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
            }
            tun = null;
        } catch (Throwable thrown) {
            // Rethrows the IOException from close unchecked, since onDestroy and onRevoke cannot
            // declare it.
            throw sneakyThrow(thrown);
        }
    }

    @Override // android.app.Service
    public void onDestroy() {
        stopTunnel();
        super.onDestroy();
    }

    @Override // android.net.VpnService
    public void onRevoke() {
        stopTunnel();
        stopSelf();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts the service, counts as a start.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, ACTION_STOP)) {
            stopTunnel();
            stopSelf();
            return 2;
        }
        // Goes foreground before any work, including when the start then fails, since the service
        // may have been started with startForegroundService.
        startForeground(NOTIFICATION_ID, notification(), 1073741824);
        try {
            startTunnel();
        } catch (Exception e) {
            // The message is kept in lastError. An exception with no message falls back to its
            // toString.
            String message = e.getMessage();
            if (message == null) {
                message = e.toString();
            }
            lastError = message;
            Log.e(TAG, "tunnel failed", e);
            // Undoes whatever part of the start succeeded, such as an established VPN or a running
            // native tunnel.
            stopTunnel();
            stopSelf();
        }
        return 1;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
