package com.ixrovel.android;

/** A route matched on the asset authority and a path prefix, served by a route. */
public final class RouteEntry {
    public final String authority;
    public final String pathPrefix;
    public final Route route;

    public RouteEntry(String pathPrefix, Route route) {
        this.authority = "appassets.androidplatform.net";
        this.pathPrefix = pathPrefix;
        this.route = route;
    }
}
