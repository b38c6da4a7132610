/*
 * Native calls into the hev-socks5-tunnel library, loaded when the class is first used, to start
 * the tunnel from a config path and a descriptor, stop it, query it and read its statistics; the
 * class cannot be instantiated.
 */
package com.ixrovel.android;

final class TProxyService {
    public static native long[] TProxyGetStats();

    public static native boolean TProxyIsRunning();

    public static native boolean TProxyStartService(String configPath, int fd);

    public static native boolean TProxyStopService();

    private TProxyService() {
    }

    static {
        System.loadLibrary("hev-socks5-tunnel");
    }
}
