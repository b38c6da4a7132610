/*
 * Turns arrays into resizable lists and joins items into text. joinAll fixes the separator to ", "
 * with no prefix or postfix and passes the work to joinTo. distinctList defers to
 * CollectionUtils.distinct.
 */
package collections;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.functions.Function1;

/** Makes lists from arrays; Kotlin-style distinct and join helpers. */
public final class ListUtils {
    private ListUtils() {
    }

    public static <T> List<T> of(T[] array) {
        // Arrays.asList gives a fixed-size view; copying it into an ArrayList lets callers add and
        // remove.
        return new ArrayList<>(Arrays.asList(array));
    }

    public static <T> List<T> distinctList(Iterable<? extends T> items) {
        return CollectionUtils.distinct(items);
    }

    /** The int is Kotlin's default-arguments mask and is ignored. */
    public static <T> String joinAll(Iterable<? extends T> items, Function1<? super T, ? extends CharSequence> transform, int mask) {
        return joinTo(items, new StringBuilder(), ", ", "", "", "...", transform).toString();
    }

    public static <T, A extends Appendable> A joinTo(Iterable<? extends T> items, A builder, CharSequence separator,
            CharSequence prefix, CharSequence postfix, CharSequence truncated,
            Function1<? super T, ? extends CharSequence> transform) {
        try {
            builder.append(prefix);
            int count = 0;
            for (T item : items) {
                // A separator goes before every item but the first, so [1, 2, 3] joins to "1, 2,
                // 3" and an empty iterable yields just prefix plus postfix.
                if (++count > 1) {
                    builder.append(separator);
                }
                builder.append(transform != null ? transform.invoke(item) : String.valueOf(item));
            }
            builder.append(postfix);
            return builder;
        } catch (IOException e) {
            // Appendable.append declares IOException, which a StringBuilder never throws; other
            // appendables get it wrapped unchecked.
            throw new UncheckedIOException(e);
        }
    }
}
