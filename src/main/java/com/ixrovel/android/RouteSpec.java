package com.ixrovel.android;

/** A path and the route that serves it. */
public final class RouteSpec {
    public final String path;
    public final Route handler;

    public RouteSpec(String path, Route handler) {
        this.path = path;
        this.handler = handler;
    }
}
