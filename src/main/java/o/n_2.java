package o;

/** Region matching on strings. */
public final class n_2 {
    private n_2() {
    }

    public static boolean j(String a, int aOffset, String b, int bOffset, int length, boolean ignoreCase) {
        return a.regionMatches(ignoreCase, aOffset, b, bOffset, length);
    }
}
