/*
 * Thin wrapper over String.startsWith; a null text throws.
 */
package text;

/** Prefix tests on strings. */
public final class Prefixes {
    private Prefixes() {
    }

    public static boolean startsWith(String text, String prefix) {
        return text.startsWith(prefix);
    }
}
