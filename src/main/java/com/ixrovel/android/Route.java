package com.ixrovel.android;

// Mode 0 serves map images from the data folders, any other mode serves UI assets.
public final class Route {
    public final int mode;
    /**
     * Supplies the context used to locate this route's files.
     */
    public final WebUi host;

    public Route(WebUi host, int mode) {
        this.mode = mode;
        this.host = host;
    }
}
