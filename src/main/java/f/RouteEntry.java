package f;

import com.ixrovel.android.Route;

/** A route matched on the asset authority (a) and a path prefix (b), served by route c. */
public final class RouteEntry {
    public final String a;
    public final String b;
    public final Route c;

    public RouteEntry(String pathPrefix, Route route) {
        this.a = "appassets.androidplatform.net";
        this.b = pathPrefix;
        this.c = route;
    }
}
