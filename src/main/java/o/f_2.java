package o;

/** Kotlin-style search and region matching on character sequences. */
public final class f_2 {
    private f_2() {
    }

    /** Index of string in text at or after start (negative start counts as 0), or -1. */
    public static int n(CharSequence text, String string, int start, boolean ignoreCase) {
        if (!ignoreCase && text instanceof String s) {
            return s.indexOf(string, start);
        }
        for (int i = Math.max(start, 0); i <= text.length() - string.length(); i++) {
            if (q(string, text, i, string.length(), ignoreCase)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether a[0, length) equals b[bOffset, bOffset + length); false when out of bounds. */
    public static boolean q(CharSequence a, CharSequence b, int bOffset, int length, boolean ignoreCase) {
        if (bOffset < 0 || length < 0 || length > a.length() || bOffset > b.length() - length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            char x = a.charAt(i);
            char y = b.charAt(bOffset + i);
            if (x == y) {
                continue;
            }
            if (!ignoreCase) {
                return false;
            }
            char upperX = Character.toUpperCase(x);
            char upperY = Character.toUpperCase(y);
            if (upperX != upperY && Character.toLowerCase(upperX) != Character.toLowerCase(upperY)) {
                return false;
            }
        }
        return true;
    }

    public static boolean l(CharSequence text, CharSequence other) {
        return n(text, other.toString(), 0, false) >= 0;
    }

    public static int m(CharSequence text) {
        return text.length() - 1;
    }
}
