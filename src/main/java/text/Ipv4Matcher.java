package text;

import java.util.regex.Pattern;

/** Matches a dotted IPv4 address whose four parts are each 0-255. */
public final class Ipv4Matcher {
    public final Pattern pattern =
        Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
}
