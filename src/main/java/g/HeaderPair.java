package g;

/** A header name and value held as a pair. */
public final class HeaderPair extends b_2 {
    public HeaderPair(String name, String value) {
        super(name, value);
    }
}
