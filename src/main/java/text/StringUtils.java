/*
 * Character-sequence helpers that scan the text directly. split repeatedly asks an
 * InstallAndMatchFunctions finder, built from the delimiters, for the next match after searchFrom
 * and cuts the text at each one.
 */
package text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ixrovel.android.InstallAndMatchFunctions;

import kotlin.Pair;

/** Kotlin-style blank, contains, trim, index and split helpers on character sequences. */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        // An empty text counts as blank.
        return true;
    }

    public static boolean contains(CharSequence text, CharSequence other) {
        return text.toString().contains(other);
    }

    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        // The end scan stops at start, so an all-whitespace text trims to an empty sequence.
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    public static int indexOf(CharSequence text, char ch, int start) {
        // A negative start is treated as 0; -1 means the character was not found.
        for (int i = Math.max(start, 0); i < text.length(); i++) {
            if (text.charAt(i) == ch) {
                return i;
            }
        }
        return -1;
    }

    public static void checkLimit(int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("Limit must be non-negative, but was " + limit);
        }
    }

    /** Splits text at the delimiters into at most limit parts (0 means no limit); the last part takes the rest. */
    public static List<String> split(CharSequence text, String[] delimiters, int limit) {
        checkLimit(limit);
        InstallAndMatchFunctions finder = new InstallAndMatchFunctions(Arrays.asList(delimiters));
        List<String> parts = new ArrayList<>();
        int start = 0;
        int searchFrom = 0;
        // Stopping at limit - 1 parts leaves the rest for the final add. With "a,b,c", "," and
        // limit 2, the first match gives "a", then the loop stops and "b,c" is appended. Limit 1
        // skips the loop and returns the whole text.
        while ((limit == 0 || parts.size() < limit - 1) && searchFrom <= text.length()) {
            // The returned Pair is read as the match's index and the length of the matched
            // delimiter; null means no more matches.
            Pair match = (Pair) finder.invoke(text, searchFrom);
            if (match == null) {
                break;
            }
            int index = (Integer) match.getFirst();
            int length = (Integer) match.getSecond();
            parts.add(text.subSequence(start, index).toString());
            start = index + length;
            // A zero-length match would be found again at the same spot, so the search moves on
            // one character.
            searchFrom = length == 0 ? start + 1 : start;
        }
        // The text after the last match is always added, so a text with no match gives a
        // one-element list, [""] for empty text.
        parts.add(text.subSequence(start, text.length()).toString());
        return parts;
    }
}
