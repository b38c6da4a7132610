/*
 * Supplies threads to an executor; each call returns a new, unstarted thread that wraps the given
 * task.
 */
package com.ixrovel.android;

import java.util.concurrent.ThreadFactory;

/** Creates daemon threads named ixrovel-keep-awake. */
public final class DaemonThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "ixrovel-keep-awake");
        // Daemon status lets the process exit even if an executor using these threads is never
        // shut down.
        thread.setDaemon(true);
        return thread;
    }
}
