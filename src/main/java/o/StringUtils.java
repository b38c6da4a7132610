package o;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ixrovel.android.InstallAndMatchFunctions;

import kotlin.Pair;

/** Adds Kotlin-style split to {@link text.StringUtils}. */
public final class StringUtils extends text.StringUtils {
    private StringUtils() {
    }

    /** Splits text at the delimiters into at most limit parts (0 means no limit); the last part takes the rest. */
    public static List<String> split(CharSequence text, String[] delimiters, int limit) {
        checkLimit(limit);
        InstallAndMatchFunctions finder = new InstallAndMatchFunctions(Arrays.asList(delimiters));
        List<String> parts = new ArrayList<>();
        int start = 0;
        int searchFrom = 0;
        while ((limit == 0 || parts.size() < limit - 1) && searchFrom <= text.length()) {
            Pair match = (Pair) finder.invoke(text, searchFrom);
            if (match == null) {
                break;
            }
            int index = (Integer) match.getFirst();
            int length = (Integer) match.getSecond();
            parts.add(text.subSequence(start, index).toString());
            start = index + length;
            searchFrom = length == 0 ? start + 1 : start;
        }
        parts.add(text.subSequence(start, text.length()).toString());
        return parts;
    }
}
